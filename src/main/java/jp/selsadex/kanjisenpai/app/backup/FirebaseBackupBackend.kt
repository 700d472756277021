/*
 * Keeps backups in Firebase Storage under a per-user folder. saveBackup uploads the cache file to
 * user/<uid>/backup/KanjiSenpaiBackup. listBackups turns every object in that folder into a
 * BackupFile. restoreBackup downloads the chosen object into the cache file and then hands off to
 * backupManager.restoreFromCache. Each remote step waits for its task before going on, so callers
 * must run these methods off the main thread.
 */
package jp.selsadex.kanjisenpai.app.backup

import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.FirebaseManager
import java.io.File
import java.util.LinkedList

class FirebaseBackupBackend(private val backupManager: BackupManager, private val firebaseManager: FirebaseManager) : BackupManager.Backend {
    /**
     * The name is fixed, so every save targets the same storage path and replaces the object
     * uploaded before it.
     */
    private fun createBackupInfo(): BackupManager.BackupFile {
        val backupFile =
                BackupManager.BackupFile(BackupManager.BackendType.FIREBASE,
                                          "KanjiSenpaiBackup",
                                          App.instance.getString(R.string.firebase))

        return backupFile
    }

    override fun restoreBackup(backendSupport: BackupManager.BackupFile, cachedBackupFile: File) {
        val storageRef = firebaseManager.storage.getReferenceFromUrl(backendSupport.fileId)
        val task = await<FileDownloadTask.TaskSnapshot>(storageRef.getFile(cachedBackupFile))
        // A failed download throws before restoring, so only a completed download replaces the
        // database.
        if (!task.task.isSuccessful) {
            throw RuntimeException("Firebase error: ${task.error?.message}")
        }

        // Reached only after the download has filled cachedBackupFile, which the restore then
        // reads.
        backupManager.restoreFromCache()
    }

    override fun saveBackup(cachedBackupFile: File): BackupManager.BackupFile {
        val backupFile = createBackupInfo()
        FileLogger.instance.logInfo("BackupTask", "Backup to $backupFile")

        val storageRef = firebaseManager.storage.getReference().child("user/" + firebaseManager.user?.uid + "/backup/" + backupFile.fileName)
        val backupTask = storageRef.putFile(Uri.fromFile(cachedBackupFile))
        await<UploadTask.TaskSnapshot>(backupTask)

        return backupFile
    }

    override fun listBackups(): List<BackupManager.BackupFile> {
        val availableBackups = LinkedList<BackupManager.BackupFile>()

        FileLogger.instance.logDebug("BackupBackendGoogleDrive", "getAvailableRestores")
        FileLogger.instance.logDebug("BackupBackendGoogleDrive", "isAuthenticated: ${firebaseManager.isSignedIn()}")
        // Without a signed-in user there is no uid folder to list, so an empty list comes back
        // instead of an error.
        if (!firebaseManager.isSignedIn()) {
            return availableBackups
        }

        FileLogger.instance.logDebug("BackupBackendGoogleDrive", "Getting directory")
        val storageRef = firebaseManager.storage.getReference().child("user/" + firebaseManager.user?.uid + "/backup")

        try {
            // Tasks.await blocks until listAll finishes and throws if the task failed, which lands
            // in the catch below.
            val listResult: ListResult = Tasks.await<ListResult>(storageRef.listAll())

            for (item in listResult.items) {
                FileLogger.instance.logDebug("BackupBackendGoogleDrive", "Firebase Available backup: " + item)

                val backup = createBackupInfo()
                backup.fileName = item.name
                backup.fileNameUser = App.instance.getString(R.string.firebase)
                // The item reference string is stored as fileId so restoreBackup can resolve it with
                // getReferenceFromUrl.
                backup.fileId = item.toString()

                // One extra blocking metadata request per item supplies the creation time used as
                // the timestamp.
                val metadata = Tasks.await<StorageMetadata>(item.metadata)
                backup.timestamp = metadata.creationTimeMillis

                availableBackups.add(backup)
            }
        }
        catch (e: Exception) {
            // Any failure, including one part way through the loop, is logged, and the entries
            // collected so far are still returned.
            FileLogger.instance.logException("BackupBackendGoogleDrive", "Cannot get lists of firebase", e)
        }

        return availableBackups
    }
}
