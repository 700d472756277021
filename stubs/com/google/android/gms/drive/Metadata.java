// Stand-in for play-services-drive's Metadata (not served): what the local app folder tells of a
// file. Only this app writes there, so its last change is also the last one by the user.
package com.google.android.gms.drive;

import java.io.File;
import java.util.Date;

public class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public long getFileSize() {
        return file.length();
    }

    public Date getModifiedDate() {
        return new Date(file.lastModified());
    }

    public Date getModifiedByMeDate() {
        return getModifiedDate();
    }

    public DriveId getDriveId() {
        return new DriveId(file.getName());
    }
}
