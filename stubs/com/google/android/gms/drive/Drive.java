// Stand-in for play-services-drive's Drive (not served; the Drive Android API is gone): hands out the
// client of a local Drive whose app folder is <filesDir>/drive/appfolder.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Drive {
    /** There is one local Drive, whichever account is signed in. */
    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context.getApplicationContext());
    }
}
