// Stand-in for firebase-storage's UploadTask (not served): only its snapshot, the result of a
// finished upload (StorageReference.putFile hands back a play-services Task of it).
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
