// Stand-in for firebase-storage's FirebaseStorage (not served; a server that can't be had): a
// bucket kept in a local folder, <filesDir>/firebase-storage/<path>.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    final Context context;
    final String bucket;
    private final File root;

    private FirebaseStorage(Context context, String bucket) {
        this.context = context;
        this.bucket = bucket;
        root = new File(context.getFilesDir(), "firebase-storage");
    }

    /** The default app's bucket, named as its options name it, or after the app's package. */
    public static FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        Context context = app.getApplicationContext();
        String bucket = app.getOptions().getStorageBucket();
        return new FirebaseStorage(context, bucket != null ? bucket : context.getPackageName());
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The reference that a gs://bucket/path URL names. */
    public StorageReference getReferenceFromUrl(String url) {
        String prefix = "gs://" + bucket + "/";
        if (!(url + "/").startsWith(prefix)) {
            throw new IllegalArgumentException("Not a location in bucket " + bucket + ": " + url);
        }
        return getReference().child(url.substring(Math.min(url.length(), prefix.length())));
    }

    File file(String path) {
        return new File(root, path);
    }
}
