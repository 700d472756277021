package jp.selsadex.kanjisenpai.schedule

import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import android.text.TextUtils
import android.webkit.URLUtil
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.ZipInputStream
import javax.net.ssl.HttpsURLConnection
import jp.selsadex.kanjisenpai.Kanji
import jp.selsadex.kanjisenpai.ListTerm
import jp.selsadex.kanjisenpai.Sentence
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.FileStreamUtil
import jp.selsadex.kanjisenpai.app.net.fixSslConnection
import jp.selsadex.kanjisenpai.db.BaseDao
import jp.selsadex.kanjisenpai.db.TermRepository
import jp.selsadex.kanjisenpai.db.TranslationRepository

/**
 * Imports one or more zip files of .list records and media into the database. It shows a blocking
 * progress dialog and reports the outcome to the callback on the UI thread.
 */
class LoadListContentTask(private val activity: Activity) : AsyncTask<LoadListContentTask.ZipSource, Int, Boolean>() {

    private var lineCount: Int = 0
    private var listId: Long = 0
    private var totalsInitialized: Boolean = false
    private var progressDialog: ProgressDialog? = null
    private var streamCount: Int = 0
    private var streamIndex: Int = 0
    var callback: LoadCompleteListener? = null

    private var hasMedia: Boolean = false
    private var mediaCount: Int = 0

    // Keeps the zip stream open when the reader is closed, so the following entries can still be read
    internal class NonClosingReader(stream: ZipInputStream, input: InputStream) : InputStreamReader(input) {
        @Throws(IOException::class)
        override fun close() {
        }
    }

    interface ZipSource {
        fun openZip(): ZipInputStream?
    }

    fun createRawZipSource(resId: Int, name: String): ZipSource {
        return object : ZipSource {
            override fun openZip(): ZipInputStream {
                return ZipInputStream(FileStreamUtil.wrap(name, BufferedInputStream(activity.resources.openRawResource(resId))))
            }
        }
    }

    fun createUrlZipSource(downloadUrl: String): ZipSource {
        return object : ZipSource {
            override fun openZip(): ZipInputStream? {
                var ret: ZipInputStream? = null
                try {
                    FileLogger.instance.logDebug(TAG, "Download file: $downloadUrl")
                    val url = URL(downloadUrl)
                    val urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpsURLConnection
                    urlConnection.fixSslConnection(activity)
                    urlConnection.connect()
                    FileLogger.instance.logDebug(TAG, "Download length: " + urlConnection.contentLength)
                    // Use proper Android URL wrapper to get filename with query string removed
                    val localZipFileName = URLUtil.guessFileName(downloadUrl, null, null)
                    ret = ZipInputStream(FileStreamUtil.wrap(localZipFileName, BufferedInputStream(urlConnection.inputStream)))
                } catch (e: MalformedURLException) {
                    FileLogger.instance.logException(TAG, "fromUrl", e)
                    App.showErrorOnUiThread(activity, activity.getString(R.string.internal_problem) + e.message)
                } catch (e: IOException) {
                    FileLogger.instance.logException(TAG, "fromUrl", e)
                    App.showErrorOnUiThread(activity, activity.getString(R.string.i_o_importing_the_list) + e.message)
                } catch (e: Exception) {
                    FileLogger.instance.logException(TAG, "fromUrl", e)
                    App.showErrorOnUiThread(activity, activity.getString(R.string.importing_the_list) + e.message)
                }

                // Null on any failure, after the error has been shown. doInBackground then skips
                // this source.
                return ret
            }
        }
    }

    override fun onPostExecute(result: Boolean?) {
        try {
            // The dialog's window may already be gone when the activity has finished. Dismissing
            // then throws IllegalArgumentException, which is ignored.
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        } catch (ex: IllegalArgumentException) {
            // ignored
        }

        if (callback != null) {
            // doInBackground always returns true or false, never null.
            callback!!.onLoadFinished(this, result!!)
        }
    }

    override fun onPreExecute() {
        progressDialog = ProgressDialog(activity)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setTitle(activity.getString(R.string.getting_new_content))
        progressDialog!!.setMessage(activity.getString(R.string.loading_terms))
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
        totalsInitialized = false
    }

    override fun onProgressUpdate(vararg progress: Int?) {
        // nMedia counts across all zip files, so the value 1 only arrives with the first mp3 of
        // the whole import. That is the one point where the dialog switches to media counting.
        if (hasMedia && progress[1] == 1) {
            // Reset the UI to count the media files in this list
            progressDialog!!.setMessage(String.format(
                    activity.getString(R.string.importing_media),
                    progress[0]!! + 1, streamCount))
            progressDialog!!.setMax(mediaCount)
        } else if (!totalsInitialized) {
            totalsInitialized = true
            progressDialog!!.setMessage(String.format(
                    activity.getString(R.string.importing_list),
                    progress[0]!! + 1, streamCount))
            progressDialog!!.setMax(lineCount)
        }

        progressDialog!!.progress = progress[1]!!
    }

    override fun doInBackground(vararg zipStreamProducers: ZipSource): Boolean? {
        streamCount = zipStreamProducers.size
        val db = App.db.getWritableDatabase()
        var zipFile: ZipInputStream? = null
        try {
            // Media files are counted over all the zip files
            var nMedia = 0
            // Run through all the zip files given, importing them
            for (entry in zipStreamProducers) {
                // A source that fails to open has already shown its error. It is skipped without
                // advancing streamIndex, so later files take its number in the progress message.
                zipFile = entry.openZip() ?: continue
                var zipEntry = zipFile.getNextEntry()
                while (zipEntry != null) {
                    if (zipEntry.isDirectory) {
                        zipEntry = zipFile.getNextEntry()
                        continue
                    }
                    // If this is a .list file, process it
                    if (zipEntry.name.endsWith(".list")) {
                        db.beginTransaction()
                        // forEachLine closes its reader when done; NonClosingReader keeps that
                        // close from reaching the zip stream, so getNextEntry can still read the
                        // entries after this .list file.
                        importLines(BufferedReader(NonClosingReader(zipFile, zipFile)))
                        db.setTransactionSuccessful()
                        db.endTransaction()
                        App.notifyBackupDataChanged()
                    } else if (zipEntry.name.endsWith(".mp3")) {
                        hasMedia = true
                        nMedia += 1
                        publishProgress(streamIndex, nMedia)
                        copyMediaFile(zipFile, zipEntry.name, zipEntry.size)
                    }
                    // This is a separate check, not part of the chain above. A name cannot end in
                    // both .mp3 and .png, so each entry is copied at most once.
                    if (zipEntry.name.endsWith(".png")) {
                        copyMediaFile(zipFile, zipEntry.name, zipEntry.size)
                    }

                    zipEntry = zipFile.getNextEntry()
                }
                zipFile.close()

                ++streamIndex

            }
            TermRepository.refreshSkus()
        } catch (e: IOException) {
            FileLogger.instance.logException(TAG, "doInBackground", e)
            App.showErrorOnUiThread(activity, activity.getString(R.string.i_o_importing_the_list) + e.message)
            return false
        } catch (e: Exception) {
            FileLogger.instance.logException(TAG, "doInBackground", e)
            App.showErrorOnUiThread(activity, activity.getString(R.string.importing_the_list) + e.message)
            return false
        } finally {
            // A failed import's stream is closed too; a failure to close it changes nothing here
            runCatching { zipFile?.close() }
            // An exception thrown inside importLines leaves the transaction open. Ending it here
            // without marking success rolls back that file's rows.
            if (db.inTransaction()) {
                db.endTransaction()
            }
        }

        return true
    }

    private fun importLines(kanjiFileReader: BufferedReader) : Boolean {

        // Number of the line being processed, used for the progress
        var lineNumber = 0
        // Each line in the file is a record
        listId = -1
        // Used to remove items from the list that were not included in the import
        val importTime = BaseDao.now()
        kanjiFileReader.forEachLine {
            line ->
            ++lineNumber

            // The pipe is escaped because split takes a regex here. Trailing empty fields are
            // kept, so "k|a||" gives four fields.
            val fields = line.split("\\|".toRegex()).toTypedArray()
            when (fields[0]) {
                // New kanji
                "k" -> addKanji(fields)
                // Example sentences
                "s" -> addSentence(fields)
                // New term
                "t" -> addTerm(fields)
                // New list record
                "l" -> listId = saveStudyList(fields)
                // Header record
                "M" -> {
                    val version = Integer.parseInt(fields[1])
                    // Throwing here aborts the whole import. doInBackground catches it, shows the
                    // message with the version number and returns false.
                    if (version > 3) {
                        throw RuntimeException(activity.getString(R.string.version_too_new) + version)
                    }

                    // Each header resets the flag, so the next progress update sets the dialog
                    // message and maximum for this file's line count.
                    totalsInitialized = false
                    lineCount = Integer.parseInt(fields[2])
                    // Set the language for the Translation repository
                    val language = fields[3]
                    TranslationRepository.language = language
                }
                else -> FileLogger.instance.logError(TAG, "Unknown record type " + fields[0])
            }

            // If we know how many lines to process, update the progress
            if (lineCount != 0) {
                publishProgress(streamIndex, lineNumber)
            }
        }

        // Remove any left at current time stamp
        if (listId > 0) {
            val rowsUpdated = App.db.studyListTable.deleteTermsOlderThan(listId, importTime)
            FileLogger.instance.logInfo(TAG, "Removed term from list: $rowsUpdated")
        }

        return true
    }

    private fun saveStudyList(fields: Array<String>): Long {
        val list = StudyList(fields[1], false)
        list.lang = fields[2]
        list.version = Integer.parseInt(fields[3])
        list.itemCount = Integer.parseInt(fields[4])
        list.source = fields[5]
        list.sku = fields[6]
        // Kept in the task as well as on the list so the dialog can use it as the maximum while
        // media is copied.
        mediaCount = Integer.parseInt(fields[7])
        list.sentenceCount = Integer.parseInt(fields[8])
        list.mediaCount = mediaCount
        // Lists are matched by source, so re-importing keeps the user's study state. Its sentences
        // are deleted here because the file's "s" records insert them again.
        val existingList = App.db.studyListTable.getListBySource(list.source)

        var listId: Long = 0
        if (existingList == null) {
            listId = App.db.studyListTable.insertList(list)
        } else {
            list.id = existingList.id
            list.isStudying = existingList.isStudying
            list.studyAspects = existingList.studyAspects
            list.studyingSince = existingList.studyingSince
            App.db.studyListTable.updateList(list)
            App.db.sentenceDao().deleteForList(list.id)
            listId = list.id
        }

        return listId
    }

    private fun addSentence(fields: Array<String>) {
        // Get the sentence stuff from the fields
        val word = fields[1]
        val reading = fields[2]
        val japanese = fields[3]
        val hiragana = fields[4]

        // Translations are separated by ´ and trailing empty parts are dropped: "a´b´" gives ["a",
        // "b"].
        val translations = fields[5].split("´".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val sentence = Sentence(word, reading, japanese, hiragana, translations)
        // Optional fields
        if (!TextUtils.isEmpty(fields[6])) {
            sentence.blankQuestionDistractors = fields[6].split("´".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        }

        if (!TextUtils.isEmpty(fields[7])) {
            sentence.synonymousQuestionAnswers = fields[7].split("´".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        }

        App.db.sentenceDao().saveSentence(sentence, listId)
    }

    private fun addTerm(fields: Array<String>) {
        // Build a term from these fields
        val term = Term(
                0,
                0,
                fields[1],
                fields[2],
                fields[3].split("´".toRegex()).toTypedArray(),
                fields[4].split("´".toRegex()).toTypedArray(),
                fields[5] == "1"
        )

        // Save it to the database
        val termId = App.db.termRepository.addTerm(term)

        // Terms read before any list record are stored but not linked to a list.
        if (listId > 0) {
            // The notes field is optional; shorter term records store null notes.
            val notes = if (fields.size > 6)  fields[6] else null
            // Save the list-term relationship with the new ID of the term
            App.db.studyListTable.saveTerm(ListTerm(listId, termId, 0, notes))
        }
    }

    private fun addKanji(fields: Array<String>) {
        // Build a kanji from these fields
        val kanji = Kanji(
                0,
                0,
                fields[1][0].toString(),
                fields[7],
                fields[8],
                fields[2],
                if (fields[6] == "") 0 else Integer.parseInt(fields[6]),
                fields[12],
                fields[14],
                // The stroke paths are a "##"-delimited list inside one field
                fields[13].split("##".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray(),
                strokeCount = if (fields[3] == "") 0 else Integer.parseInt(fields[3]),
                grade = if (fields[4] == "") 0 else Integer.parseInt(fields[4]),
                jlptLevel = Integer.parseInt(fields[5])
        )

        kanji.meaning = fields[9]

        // Save it to the database
        App.db.kanjiDao().saveKanji(kanji)
    }

    /**
     * Gets called from onPostExecute
     */
    interface LoadCompleteListener {
        fun onLoadFinished(task: LoadListContentTask, success: Boolean)
    }

    companion object {

        private const val TAG = "LoadListContentTask"

        @Throws(IOException::class)
        fun copyMediaFile(zipStream: ZipInputStream, zipFileName: String, size: Long) {
            // Split the entry path into its parts
            val fileNameBits = zipFileName.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // [1] contains the destination folder for the file
            // [2] contains just the filename for copying
            val destFile = File(App.instance.getExternalFilesDir(fileNameBits[1]), fileNameBits[2])
            // The destination must stay inside the app's external files directory
            val mediaRoot = App.instance.getExternalFilesDir(null)
            // The separator is appended so a sibling folder whose name only starts with the root's
            // name is rejected. A path such as "../" that resolves outside the external files
            // directory makes the import fail.
            if (mediaRoot != null && !destFile.canonicalPath.startsWith(mediaRoot.canonicalPath + File.separator)) {
                throw IOException("Invalid media entry $zipFileName")
            }

            FileLogger.instance.logDebug(TAG, "Copy media $zipFileName to ${destFile.absolutePath}")
            // Read the zip input into the destination file
            FileStreamUtil.copy(zipStream, BufferedOutputStream(FileOutputStream(destFile)))
            // Make sure the destination file is the right size to detect out of disk space errors;
            // an entry with a data descriptor has no size (-1) until it has been read
            if (size != -1L && destFile.length() != size) {
                throw IOException("Disk full?")
            }
        }
    }
}
