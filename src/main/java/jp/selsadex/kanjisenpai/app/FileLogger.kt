package jp.selsadex.kanjisenpai.app

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.Tasks
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread

/**
 * Logs to logcat and to a log file in the app's own storage (files/logs), a new file for each run
 * and each day.
 */
class FileLogger private constructor() {
    interface LogCallback {
        fun log()
    }

    private var dir: File? = null
    private var file: File? = null
    private var writer: PrintWriter? = null
    private var opened = 0L

    /**
     * Opens this run's log file, then lets the callback write the first lines.
     */
    fun init(context: Context, callback: LogCallback) {
        // Only the opening is locked; the callback's lines go to the file just opened.
        synchronized(this) {
            dir = File(context.filesDir, "logs").apply { mkdirs() }
            open()
        }
        callback.log()
    }

    private fun open() {
        opened = System.currentTimeMillis()
        // The zero-padded time makes name order match opening order, which logFiles() relies on
        // for newest first; the milliseconds keep two opens in one second apart.
        file = File(dir, "log-" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date(opened)) + ".txt")
        // Appends, so if a name ever repeats, the earlier lines stay.
        writer = PrintWriter(FileWriter(file, true))
    }

    fun logDebug(tag: String, message: String) = log(Log.DEBUG, tag, message, null)

    fun logInfo(tag: String, message: String) = log(Log.INFO, tag, message, null)

    fun logError(tag: String, message: String) = log(Log.ERROR, tag, message, null)

    fun logException(tag: String, message: String, e: Throwable) = log(Log.ERROR, tag, message, e)

    @Synchronized
    private fun log(priority: Int, tag: String, message: String, e: Throwable?) {
        Log.println(priority, tag, if (e == null) message else message + "\n" + Log.getStackTraceString(e))
        // Before init() there is no writer, and lines go to logcat only.
        writer?.let {
            // The letter is picked by Android's Log priority (VERBOSE 2 to ASSERT 7), e.g.
            // Log.DEBUG, 3, gives 'D'.
            it.println(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " " + "??VDIWEA"[priority] + "/" + tag + ": " + message)
            e?.printStackTrace(it)
        }
    }

    /**
     * Goes on in a new file once the current one is a day old.
     */
    @Synchronized
    fun rotateIfExpired(context: Context) {
        // Does nothing before init(). The day counts from when the file was opened, not from
        // midnight, and only when this is called.
        if (dir != null && System.currentTimeMillis() - opened > DAY_MILLIS) {
            writer?.close()
            open()
        }
    }

    /**
     * Writes out what is buffered, so the log files are complete.
     */
    @Synchronized
    fun flush(context: Context) {
        writer?.flush()
    }

    /**
     * Content Uris (through the app's FileProvider) of the newest log files, newest first.
     */
    fun getNewestLogUris(count: Int, context: Context): Array<Uri> =
        logFiles().take(count)
            .map { FileProvider.getUriForFile(context, context.packageName + ".fileprovider", it) }
            .toTypedArray()

    /**
     * Only .txt files: the .gz files made for upload are left out of the list and of later
     * uploads.
     */
    private fun logFiles() = (dir?.listFiles { f -> f.name.endsWith(".txt") } ?: arrayOf())
        .sortedByDescending { it.name }

    /**
     * In the background, compresses the logs of earlier runs and uploads them to the cloud storage
     * that the backups use; each uploaded log is deleted.
     */
    fun compressAndUploadLogs(context: Context) {
        // Listed under the lock, so the current file, still being written, is left out.
        val earlier = synchronized(this) { logFiles().filter { it != file } }
        if (earlier.isEmpty()) return
        thread {
            for (log in earlier) {
                try {
                    val gz = File(log.path + ".gz")
                    GZIPOutputStream(gz.outputStream()).use { out -> log.inputStream().use { it.copyTo(out) } }
                    // The plain log is deleted once compressed, before the upload; a .gz that
                    // fails to upload is not picked up again by the .txt filter.
                    log.delete()
                    Tasks.await(FirebaseStorage.getInstance().reference
                        .child("logs/" + App.instanceId + "/" + gz.name).putFile(Uri.fromFile(gz)))
                    gz.delete()
                } catch (e: Exception) {
                    // The failure goes into the current log and the loop goes on with the next
                    // file.
                    logException(TAG, "Uploading " + log.name, e)
                }
            }
        }
    }

    companion object {
        private const val TAG = "FileLogger"
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

        val instance = FileLogger()
    }
}
