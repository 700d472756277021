// Stand-in for play-services-drive's SortOrder (not served): compares results field by field.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortOrder implements Comparator<Metadata> {
    private final List<Comparator<Metadata>> keys;

    private SortOrder(List<Comparator<Metadata>> keys) {
        this.keys = keys;
    }

    @Override
    public int compare(Metadata a, Metadata b) {
        for (Comparator<Metadata> key : keys) {
            int result = key.compare(a, b);
            if (result != 0) return result;
        }
        return 0;
    }

    public static class Builder {
        private final List<Comparator<Metadata>> keys = new ArrayList<>();

        /**
         * Only descending order is offered; the Drive API's SortOrder.Builder also has
         * addSortAscending.
         */
        public Builder addSortDescending(SortableField field) {
            keys.add(Collections.reverseOrder(field.order));
            return this;
        }

        public SortOrder build() {
            return new SortOrder(keys);
        }
    }
}
