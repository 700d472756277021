// Stand-in for firebase-storage's StorageReference (not served): a path in the local bucket folder,
// whose uploads, listings, metadata and downloads are done at once and handed back as finished
// play-services tasks.
package com.google.firebase.storage;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        List<String> parts = new ArrayList<>();
        for (String part : (path + "/" + pathString).split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return new StorageReference(storage, TextUtils.join("/", parts));
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return "gs://" + storage.bucket + "/" + path;
    }

    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        File file = storage.file(path);
        file.getParentFile().mkdirs();
        try (InputStream in = storage.context.getContentResolver().openInputStream(uri)) {
            copy(in, file);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            // Failures carry the raw IOException, as in getFile, whereas Firebase Storage tasks
            // fail with a StorageException.
            return Tasks.forException(e);
        }
    }

    /** The files right under this path, by name. */
    public Task<ListResult> listAll() {
        File[] files = storage.file(path).listFiles();
        List<StorageReference> items = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) items.add(child(file.getName()));
            }
        }
        return Tasks.forResult(new ListResult(items));
    }

    /** The time that the object was last uploaded. */
    public Task<StorageMetadata> getMetadata() {
        File file = storage.file(path);
        // A missing object fails with FileNotFoundException here, where Firebase Storage fails
        // with a StorageException whose code is object-not-found.
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException(toString()));
        return Tasks.forResult(new StorageMetadata(file.lastModified()));
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        TaskCompletionSource<FileDownloadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try (InputStream in = new FileInputStream(storage.file(path))) {
            copy(in, destination);
            source.setResult(new FileDownloadTask.TaskSnapshot(source.getTask()));
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
