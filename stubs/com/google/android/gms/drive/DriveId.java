// Stand-in for play-services-drive's DriveId (not served): names a file of the local app folder,
// and turns into and back from a string.
package com.google.android.gms.drive;

public class DriveId {
    private static final String PREFIX = "DriveId:";
    final String name;

    DriveId(String name) {
        this.name = name;
    }

    public static DriveId decodeFromString(String encoded) {
        if (!encoded.startsWith(PREFIX)) throw new IllegalArgumentException("Not a DriveId: " + encoded);
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + name;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }
}
