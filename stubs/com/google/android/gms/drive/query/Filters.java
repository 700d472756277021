// Stand-in for play-services-drive's query Filters (not served): the filter that the app builds.
package com.google.android.gms.drive.query;

public class Filters {
    public static Filter contains(SearchableField field, String value) {
        return metadata -> {
            String text = field.valueOf(metadata);
            return text != null && text.contains(value);
        };
    }
}
