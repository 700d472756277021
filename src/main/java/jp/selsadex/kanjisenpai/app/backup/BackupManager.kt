/*
 * Makes and restores compressed, encrypted copies of the app's study database through three
 * interchangeable storage backends, and publishes the backups they list. A backup goes from the
 * database file through gzip and encryption into backup.cache, then to the chosen backend. A
 * restore has the backend fill restore.cache, and restoreFromCache then decrypts and unzips it
 * into the database file. Both directions clear the app's database cache first and call
 * initDatabase afterwards, even on failure. The launch methods check storage permissions and run
 * the work as a long task, and the list of backups reaches observers through a LiveData.
 */
package jp.selsadex.kanjisenpai.app.backup

import android.Manifest
import android.os.Build
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.EnumSet
import java.util.concurrent.ExecutionException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.DriveManager
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.FileStreamUtil
import jp.selsadex.kanjisenpai.app.FirebaseManager
import jp.selsadex.kanjisenpai.schedule.runLongTask
import jp.selsadex.kanjisenpai.util.Result
import jp.selsadex.kanjisenpai.util.getUserPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Waits for a backend's task; a failure is thrown as its own exception, which the manager's catches know. */
internal fun <T> await(task: Task<T>): T = try { Tasks.await(task) } catch (e: ExecutionException) { throw e.cause ?: e }

/**
 * Owns the cache files and builds a fresh backend for each operation, so backends hold no state
 * between calls.
 */
class BackupManager(val activity: AppCompatActivity, private val driveManager: DriveManager, private val firebaseManager: FirebaseManager) {

    enum class BackendType {
        FILE, GOOGLE_DRIVE, FIREBASE
    }

    /**
     * Every backend works through a local cache file; restoreBackup writes into it and saveBackup
     * reads from it.
     */
    interface Backend {
        fun restoreBackup(backupFile: BackupFile, cachedBackupFile: File)
        fun saveBackup(cachedBackupFile: File): BackupFile
        fun listBackups(): List<BackupFile>
    }

    /**
     * Describes one stored backup; timestamp and fileId are filled in after construction.
     */
    class BackupFile(
        val backendType: BackendType,
        var fileName: String,
        var fileNameUser: String
    ) : Comparable<BackupFile> {

        var timestamp: Long = 0L
        var fileId: String = ""

        /**
         * Orders backups newest first: for timestamps 5 and 3, 5.compareTo(3) returns -1, so the
         * backup with timestamp 5 sorts ahead.
         */
        override fun compareTo(other: BackupFile): Int {
            return if (timestamp == other.timestamp) 0 else if (timestamp < other.timestamp) +1 else -1
        }

        override fun toString(): String {
            return "[BackendSupport] " + TextUtils.join(",", arrayOf(
                fileName,
                fileNameUser,
                fileId,
                timestamp.toString()
            ))
        }
    }

    // The app's own external files need no permission from API 29 on, where it is no longer granted.
    private val storagePermissions = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) arrayOf() else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Starts empty and is replaced as a whole list by publishAvailableRestores.
     */
    val backups = MutableLiveData<List<BackupFile>>(listOf())
    /**
     * Shared by every restore, so each restore overwrites the previous one's data.
     */
    private val cacheFile = File(activity.cacheDir, "restore.cache")


    /**
     * Returns backup.cache, which is overwritten on each call; the stream chain is database file,
     * then gzip, then encryption, then file.
     */
    private fun backupToCache(): File {
        FileLogger.instance.logInfo("BackupTask", "Backup to cache")
        val app = App.instance
        // Cleared before the database file is read, and initDatabase in finally reopens it even if
        // the copy throws.
        app.clearDatabaseCache()

        try {
            // Copy backup in the cache directory
            val dbFile = app.getDatabasePath("study_db")
            val backupFile = File(activity.cacheDir, "backup.cache")
            FileLogger.instance.logDebug("BackupTask", "Backup from DB file " + dbFile + " to " + backupFile)

            BufferedInputStream(FileInputStream(dbFile)).use { dbInput ->
                FileStreamUtil.run {
                    val sbOutput = encrypt("KanjiSenpaiBackup", BufferedOutputStream(FileOutputStream(backupFile)))
                    copy(dbInput, GZIPOutputStream(sbOutput))
                }
            }

            return backupFile
        }
        finally {
            app.initDatabase()
        }

    }


    private fun collectBackups(): List<BackupFile> {
        // EnumSet iterates in declaration order, so backups are listed from FILE, then
        // GOOGLE_DRIVE, then FIREBASE; an exception from any one backend ends the whole listing.
        val backends = EnumSet.allOf(BackendType::class.java).map { createBackend(it) }
        val allBackups = ArrayList<BackupFile>()

        for (backend in backends) {
            allBackups.addAll(backend.listBackups())
        }

        return allBackups.toList()
    }

    private fun createBackend(backendType: BackendType) : Backend {
        return when(backendType) {
            BackendType.GOOGLE_DRIVE -> GoogleDriveBackupBackend(this, driveManager)
            BackendType.FILE -> LocalFileBackupBackend(this)
            BackendType.FIREBASE -> FirebaseBackupBackend(this, firebaseManager)
        }
    }

    /**
     * Only fills the cache file; the database is unchanged until restoreFromCache runs.
     */
    private fun restoreBackup(backupFile: BackupFile): Result<Unit> {
        try {
            val backend = createBackend(backupFile.backendType)
            // On restore, restoreBackup fills cacheFile from the backend's
            // copy, and restoreFromCache reads it into the database.
            backend.restoreBackup(backupFile, cacheFile)
            return Result.success(Unit)
        }
        catch (ex: FileNotFoundException) {
            FileLogger.instance.logException( "BackupTask", "Backup file not found", ex)
            return Result.failure(ex)
        }
        catch (ex: IOException) {
            FileLogger.instance.logException( "BackupTask", "Backup IO error", ex)
            return Result.failure(ex)
        }
        catch (ex: RuntimeException) {
            FileLogger.instance.logException( "BackupTask", "IO error", ex)
            return Result.failure(ex)
        }
    }

    fun backup(backendType: BackendType) : Result<BackupFile> {
        try {
            val backend = createBackend(backendType)
            // saveBackup takes the freshly written backup.cache and stores it in the backend. The
            // returned BackupFile describes the stored copy.
            return Result.success(backend.saveBackup(backupToCache()))
        }
        catch (ex: FileNotFoundException) {
            FileLogger.instance.logException( "BackupTask", "Backup file not found", ex)
            return Result.failure(ex)
        }
        catch (ex: IOException) {
            FileLogger.instance.logException( "BackupTask", "Backup IO error", ex)
            return Result.failure(ex)
        }
        catch (ex: RuntimeException) {
            FileLogger.instance.logException( "BackupTask", "IO error", ex)
            return Result.failure(ex)
        }
    }

    suspend fun launchBackup(backendType: BackendType): Result<BackupFile> {
        // On API 29 and later the permission array is empty.
        if (!getUserPermissions(activity, storagePermissions)) {
            return Result.failure(RuntimeException("No permissions"))
        }

        val msgCaused = activity.getString(R.string.in_progress)
        val result = runLongTask(activity, R.string.data_backup, msgCaused) { this.backup(backendType) }
        // Refreshes the list whether or not the backup succeeded.
        publishAvailableRestores()
        return result
    }

    suspend fun launchRestore(backupFile: BackupFile): Result<Unit> {
        if (!getUserPermissions(activity, storagePermissions)) {
            return Result.failure(RuntimeException("No permissions"))
        }

        val msgCaused = activity.getString(R.string.in_progress)
        // Unlike launchBackup, this does not refresh the published list.
        return runLongTask(activity, R.string.data_backup, msgCaused) { restoreBackup(backupFile) }
    }

    suspend fun publishAvailableRestores() {
        // Without permission, backups keeps its previous value.
        if (getUserPermissions(activity, storagePermissions)) {
            // LiveData.value may only be set on the main thread. The listing in collectBackups
            // waits on the cloud tasks, so it runs on an IO thread.
            withContext(Dispatchers.Main) {
                backups.value = withContext(Dispatchers.IO) { collectBackups() }
            }
        }
    }

    /**
     * Reads restore.cache, which restoreBackup must have filled first; the default key matches the
     * one backupToCache encrypts with.
     */
    fun restoreFromCache(decryptKey: String = "KanjiSenpaiBackup") {
        FileLogger.instance.logInfo("BackupTask", "Restore from cache")
        val app = App.instance
        app.clearDatabaseCache()

        var restoreFile: File? = null
        try {
            val backendInput = BufferedInputStream(FileInputStream(cacheFile))
            FileStreamUtil.run {
                val isInput = decrypt(decryptKey, backendInput)
                GZIPInputStream(isInput).use { gzipInput ->
                    val dbFile = app.getDatabasePath("study_db")
                    // The temporary file is written beside the database, so the rename stays
                    // within one directory.
                    restoreFile = File(dbFile.parent, "KanjiSenpaiDB.1.tmp")
                    FileLogger.instance.logDebug("BackupTask", "Restore to tmp file: " + restoreFile!! + ", fileName=" + cacheFile + ", backendISAvail=" + backendInput.available() + ", isIsAvail=" + gzipInput.available())
                    copy(gzipInput, BufferedOutputStream(restoreFile!!.outputStream()))
                }
            }

            val dbFile = app.getDatabasePath("study_db")
            FileLogger.instance.logDebug("BackupTask", "Renaming to " + dbFile)
            // A failed rename leaves the old database in place and is reported as an exception;
            // the finally block then deletes the temporary file.
            if (!restoreFile!!.renameTo(dbFile)) {
                throw RuntimeException("Error renaming")
            }
        }
        finally {
            // restoreFile is still null if the failure came before it was assigned; after a
            // successful rename it no longer exists, so nothing is deleted.
            if (restoreFile != null && restoreFile!!.exists()) {
                restoreFile!!.delete()
            }
            app.initDatabase()
        }
    }
}
