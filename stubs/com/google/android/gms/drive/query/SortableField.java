// Stand-in for play-services-drive's SortableField (not served): the metadata field that results are
// sorted by (here of this class' own type).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Comparator;

public class SortableField {
    public static final SortableField MODIFIED_DATE =
            new SortableField((a, b) -> a.getModifiedDate().compareTo(b.getModifiedDate()));

    final Comparator<Metadata> order;

    private SortableField(Comparator<Metadata> order) {
        this.order = order;
    }
}
