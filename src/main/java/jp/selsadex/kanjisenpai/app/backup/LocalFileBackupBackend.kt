/*
 * Keeps a single backup as a plain file named KanjiSenpaiBackup in the app's external files
 * directory. Before a save writes the new copy, any existing file is set aside with the .old
 * suffix. listBackups reports the file only when it exists and can be read. Both directions go
 * through the shared cache file, and BackupManager does the actual database work.
 */
package jp.selsadex.kanjisenpai.app.backup

import android.content.Context
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.FileStreamUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class LocalFileBackupBackend(private val backupManager: BackupManager) : BackupManager.Backend {
    /**
     * Resolved once at construction from backupManager.activity, so the path stays fixed for this
     * object's lifetime.
     */
    private val backupFile =  getBackupFile(backupManager.activity)

    private fun createBackupInfo(): BackupManager.BackupFile {
        // fileName holds the full path, which restoreBackup, saveBackup and listBackups open
        // directly.
        val backupFile = BackupManager.BackupFile(BackupManager.BackendType.FILE, this.backupFile.toString(), "Local file (" + this.backupFile.name + ")")

        return backupFile
    }

    /**
     * Restores: it copies the backup file named in backendSupport into the
     * cache file, then restores the database from it.
     */
    override fun restoreBackup(backendSupport: BackupManager.BackupFile, cachedBackupFile: File) {
        FileLogger.instance.logInfo("BackupBackendFile", "Restoring from backup: ${backendSupport.fileName},${backendSupport.fileId},${backendSupport.timestamp}")
        val `in` = BufferedInputStream(FileInputStream(backendSupport.fileName))
        val out = BufferedOutputStream(FileOutputStream(cachedBackupFile))
        FileStreamUtil.copy(`in`, out)

        backupManager.restoreFromCache()
    }

    /**
     * Saves: the cache file is copied out to the fixed local backup path.
     */
    override fun saveBackup(cachedBackupFile: File): BackupManager.BackupFile {
        val backupInfo = createBackupInfo()

        FileLogger.instance.logInfo("BackupTask", "Backup from $cachedBackupFile to $backupInfo")
        val outputFile = File(backupInfo.fileName)
        // The previous backup is moved aside under the .old suffix before the new copy is written.
        if (outputFile.exists()) {
            outputFile.renameTo(File(backupInfo.fileName + ".old"))
        }

        BufferedInputStream(FileInputStream(cachedBackupFile)).use { input -> FileStreamUtil.copy(input, BufferedOutputStream(FileOutputStream(backupInfo.fileName))) }

        return backupInfo
    }

    override fun listBackups(): List<BackupManager.BackupFile> {
        val availableBackups = ArrayList<BackupManager.BackupFile>(1)

        val backupInfo = createBackupInfo()
        val logFile = File(backupInfo.fileName)
        // At most one entry is returned, timestamped with the file's last-modified time.
        if (logFile.exists() && logFile.canRead()) {
            backupInfo.timestamp = logFile.lastModified()
            availableBackups.add(backupInfo)
        }

        return availableBackups
    }

    companion object {
        /**
         * Only builds the path under getExternalFilesDir(null); the file itself may not exist yet.
         */
        internal fun getBackupFile(context: Context): File {
            return File(context.getExternalFilesDir(null), "KanjiSenpaiBackup")
        }
    }
}
