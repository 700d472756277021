// Stand-in for play-services-drive's DriveFile (not served): a file of the local app folder, and the
// mode to open one for reading.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

public class DriveFile {
    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
    final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }
}
