// Stand-in for firebase-storage's FileDownloadTask (not served): only its snapshot, the result of
// a download, which names its task and the task's error (StorageReference.getFile hands back a
// play-services Task of it).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask {
    public static class TaskSnapshot {
        private final Task<TaskSnapshot> task;

        TaskSnapshot(Task<TaskSnapshot> task) {
            this.task = task;
        }

        public Task<TaskSnapshot> getTask() {
            return task;
        }

        public Exception getError() {
            return task.getException();
        }
    }
}
