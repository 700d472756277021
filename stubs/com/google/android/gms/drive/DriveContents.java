// Stand-in for play-services-drive's DriveContents (not served): the open contents of a file.
package com.google.android.gms.drive;

import java.io.InputStream;

public class DriveContents {
    private final InputStream inputStream;

    DriveContents(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
