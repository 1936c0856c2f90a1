// Stand-in for the legacy Drive API's SortOrder: orders query results by the fields added, in turn.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortOrder implements Comparator<Metadata> {

    private final List<SortableField> fields;
    private final List<Boolean> descending;

    private SortOrder(List<SortableField> fields, List<Boolean> descending) {
        this.fields = fields;
        this.descending = descending;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Metadata a, Metadata b) {
        for (int i = 0; i < fields.size(); i++) {
            int order = ((Comparable<Object>) fields.get(i).valueOf(a)).compareTo(fields.get(i).valueOf(b));
            if (order != 0) {
                return descending.get(i) ? -order : order;
            }
        }
        return 0;
    }

    public static class Builder {

        private final List<SortableField> fields = new ArrayList<>();
        private final List<Boolean> descending = new ArrayList<>();

        /**
         * Only descending sorts can be built in this stub; the real Builder also has
         * addSortAscending.
         */
        public Builder addSortDescending(SortableField field) {
            fields.add(field);
            descending.add(true);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(new ArrayList<>(fields), new ArrayList<>(descending));
        }
    }
}
