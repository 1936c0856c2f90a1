// Stand-in for the legacy Drive API's Query: the filters (all must hold) and the sort order.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {

    private final Filter filter;
    private final SortOrder sortOrder;

    private Query(Filter filter, SortOrder sortOrder) {
        this.filter = filter;
        this.sortOrder = sortOrder;
    }

    public Filter getFilter() {
        return filter;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public static class Builder {

        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters.isEmpty() ? null : Filters.and(filters), sortOrder);
        }
    }
}
