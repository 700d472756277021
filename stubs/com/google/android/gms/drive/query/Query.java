// Stand-in for play-services-drive's Query (not served): filters, all of which a result passes, and
// a sort order.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {
    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(List<Filter> filters, SortOrder sortOrder) {
        this.filters = filters;
        this.sortOrder = sortOrder;
    }

    /**
     * Filters are tested here in the app against local metadata; the Drive API ran queries in
     * Google Play services.
     */
    public Filter getFilter() {
        return metadata -> {
            for (Filter filter : filters) {
                if (!filter.matches(metadata)) return false;
            }
            return true;
        };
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
            return new Query(filters, sortOrder);
        }
    }
}
