/*
 * Reads backups from the app folder of the user's Google Drive through DriveManager's resource
 * client, while saving always throws. listBackups queries that folder for titles containing
 * KanjiSenpaiBackup, newest modification first, and builds one BackupFile per match. restoreBackup
 * rebuilds the file from BackupFile.fileId and opens it read-only. It then copies the contents
 * into the cache file and asks backupManager to restore from the cache. listBackups waits on its
 * tasks with Tasks.await, so it belongs off the main thread.
 */
package jp.selsadex.kanjisenpai.app.backup

import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.DriveId
import com.google.android.gms.drive.DriveContents
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.drive.query.Filters
import com.google.android.gms.drive.query.Query
import com.google.android.gms.drive.query.SearchableField
import com.google.android.gms.drive.query.SortOrder
import com.google.android.gms.drive.query.SortableField
import com.google.android.gms.tasks.Tasks
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.DriveManager
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.FileStreamUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList

class GoogleDriveBackupBackend(private val backupManager: BackupManager, private val driveManager: DriveManager?) : BackupManager.Backend {
    /**
     * Holds the contents opened by the latest restoreBackup and stays set after that method
     * returns.
     */
    private var driveContents: DriveContents? = null

    private fun createBackupInfo(): BackupManager.BackupFile {
        // Each device gets its own title by appending App.androidId; listBackups compares titles
        // against this to tell this device's backup from others.
        val backupFile =
            BackupManager.BackupFile(
                BackupManager.BackendType.GOOGLE_DRIVE,
                "KanjiSenpaiBackup " + App.androidId,
                App.instance.getString(R.string.google_drive)
                                     )
        return backupFile
    }

    override fun restoreBackup(backendSupport: BackupManager.BackupFile, cachedBackupFile: File) {
        FileLogger.instance.logInfo("BackupBackendGoogleDrive", "Restoring from backup: ${backendSupport.fileName},${backendSupport.fileId},${backendSupport.timestamp}")

        val driveId = DriveId.decodeFromString(backendSupport.fileId)
        val  file = driveId.asDriveFile()

        val openTask = driveManager!!.driveResourceClient!!.openFile(file, DriveFile.MODE_READ_ONLY)
        driveContents = await<DriveContents>(openTask)

        val outputStream = BufferedOutputStream(FileOutputStream(cachedBackupFile))

        FileStreamUtil.copy(driveContents!!.inputStream, outputStream)

        // Unlike the Firebase and local backends, this one passes the backup's file name on to
        // restoreFromCache.
        backupManager.restoreFromCache(backendSupport.fileName)
    }

    override fun saveBackup(cachedBackupFile: File): BackupManager.BackupFile {
        createBackupInfo()
        FileLogger.instance.logInfo("BackupTask", "Backup to GoogleDrive not supported")
        // Every call ends here, so a caller asking this backend to save gets an exception rather
        // than a BackupFile.
        throw RuntimeException("GoogleDrive not supported")
    }

    override fun listBackups(): List<BackupManager.BackupFile> {
        val availableBackups = LinkedList<BackupManager.BackupFile>()

        FileLogger.instance.logDebug("BackupBackendGoogleDrive", "getAvailableRestores.")
        // A missing manager and a disconnected client both give an empty list rather than an
        // error.
        if (driveManager == null) {
            return availableBackups
        }

        FileLogger.instance.logDebug("BackupBackendGoogleDrive", "isConnected: " + driveManager.isConnected())
        if (!driveManager.isConnected()) {
            return availableBackups
        }

        FileLogger.instance.logDebug("BackupBackendGoogleDrive", "Getting Drive directory")
        // The title filter matches by substring, so backups from every device are found. For
        // example, "KanjiSenpaiBackup abc" and "KanjiSenpaiBackup xyz" both match, listed newest
        // first.
        val query = Query.Builder()
            .addFilter(Filters.contains(SearchableField.TITLE, "KanjiSenpaiBackup"))
            .setSortOrder(SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build())
            .build()

        var metadataBuffer: MetadataBuffer? = null
        try {
            val driveFolder = Tasks.await<DriveFolder>(driveManager.driveResourceClient!!.appFolder)
            val queryTask = driveManager.driveResourceClient!!.queryChildren(driveFolder, query)

            metadataBuffer = Tasks.await<MetadataBuffer>(queryTask)
            val currentName = "KanjiSenpaiBackup " + App.androidId

            for (metadata in metadataBuffer) {
                FileLogger.instance.logDebug(
                    "BackupBackendGoogleDrive",
                    "Available backup: ${metadata.title},${metadata.fileSize},${metadata.modifiedDate}"
                                            )

                val backupFile = createBackupInfo()
                backupFile.fileName = metadata.title
                // A title equal to this device's name gets the plain Drive label, and every other
                // title gets the other-device label.
                backupFile.fileNameUser =
                    App.instance.getString(if (metadata.title == currentName) R.string.google_drive else R.string.google_drive_other_device)
                // Encoded so restoreBackup can rebuild the DriveId with decodeFromString.
                backupFile.fileId = metadata.driveId.encodeToString()
                // The timestamp is the last time this user modified the file, not when it was
                // created.
                backupFile.timestamp = metadata.modifiedByMeDate!!.time

                availableBackups.add(backupFile)
            }
        } catch (e: Exception) {
            // A failure anywhere, including mid-loop, is logged, and the entries built so far are
            // still returned.
            FileLogger.instance.logException("BackupBackendGoogleDrive", "Retrieving children", e)
        } finally {
            // Released also when an exception leaves the loop early.
            metadataBuffer?.release()
        }

        return availableBackups
    }
}
