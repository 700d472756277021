// Stand-in for play-services-drive's SearchableField (not served): the metadata field that a filter
// reads (here of this class' own type).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField {
    public static final SearchableField TITLE = new SearchableField() {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    abstract String valueOf(Metadata metadata);
}
