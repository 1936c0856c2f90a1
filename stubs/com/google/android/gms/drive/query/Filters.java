// Stand-in for the legacy Drive API's Filters (the conditions the app builds).
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Filters {

    private Filters() {
    }

    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        return metadata -> value.equals(field.valueOf(metadata));
    }

    public static Filter and(Iterable<Filter> filters) {
        final List<Filter> all = new ArrayList<>();
        for (Filter filter : filters) {
            all.add(filter);
        }
        return metadata -> {
            for (Filter filter : all) {
                if (!filter.matches(metadata)) {
                    return false;
                }
            }
            return true;
        };
    }
}
