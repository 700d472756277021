// Stand-in for play-services-drive's DriveResourceClient (not served): the app folder is a local
// folder; queries, listings and reads are done at once and handed back as finished play-services
// tasks.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DriveResourceClient {
    private final File appFolder;

    DriveResourceClient(Context context) {
        appFolder = new File(context.getFilesDir(), "drive/appfolder");
    }

    public Task<DriveFolder> getAppFolder() {
        appFolder.mkdirs();
        return Tasks.forResult(new DriveFolder(appFolder));
    }

    /** The files of the folder that pass the query's filters, in its sort order. */
    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        List<Metadata> found = new ArrayList<>();
        File[] files = folder.dir.listFiles();
        Filter filter = query.getFilter();
        if (files != null) {
            for (File file : files) {
                Metadata metadata = new Metadata(file);
                // Folders are left out here, though a Drive query also lists folders.
                if (file.isFile() && filter.matches(metadata)) found.add(metadata);
            }
        }
        if (query.getSortOrder() != null) Collections.sort(found, query.getSortOrder());
        return Tasks.forResult(new MetadataBuffer(found));
    }

    /** Contents open for reading, the one mode that the app uses. */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        try {
            return Tasks.forResult(new DriveContents(new FileInputStream(new File(appFolder, file.driveId.name))));
        } catch (FileNotFoundException e) {
            return Tasks.forException(e);
        }
    }
}
