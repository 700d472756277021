/*
 * Builds the catalogue of study lists bundled in a raw zip resource by reading its MANIFEST entry
 * of pipe-separated records and passing its PNG entries to LoadListContentTask.
 * getAvailableStudyLists is the entry point. It rescans the bundle only when the version from
 * remote config differs from the version saved in preferences, and otherwise takes the lists
 * stored in the database. After a successful scan it stores the lists, the number not stored
 * before and the new version. countUpdates and getNewCount both go through it.
 */
package jp.selsadex.kanjisenpai.db

import androidx.preference.PreferenceManager
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.FileStreamUtil
import jp.selsadex.kanjisenpai.schedule.LoadListContentTask

object StudyListLoader {

    /**
     * Set by the first getAvailableStudyLists call and returned by every later call in the
     * process.
     */
    private var cachedLists : List<StudyList>? = null

    /**
     * Runs getAvailableStudyLists first so that a pending rescan stores a fresh count before it is
     * read; the count is 0 if it was never stored.
     */
    fun getNewCount(): Int {
        getAvailableStudyLists()
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
        return sharedPrefs.getInt("studyListsNewCount", 0)
    }

    private fun saveInstalledVersion(availableVersion: Long) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
        sharedPrefs.edit().putLong("studyListsVersionInstalled", availableVersion).apply()
    }

    private fun readInstalledVersion(): Long {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
        return sharedPrefs.getLong("studyListsVersionInstalled", 0)
    }

    fun readAvailableVersion() : Long {
        return App.instance.remoteConfigManager.getLong("lists_available_version")
    }

    // -------------------------------------------------------------------------------------------------

    fun countUpdates(): Int {
        // Counts bundled lists that match a stored list by equals and have a higher version. For
        // example, stored 2 and bundled 3 counts one, while equal or lower versions and lists not
        // yet stored count nothing.
        val currentLists = App.db.studyListTable.allLists
        val availableLists = getAvailableStudyLists()
        var updateCount = 0
        FileLogger.instance.logInfo("AvailableStudyLists", "Checking for updates")
        for (l in availableLists) {
            FileLogger.instance.logDebug("AvailableStudyLists", "Studylist: $l")
            if (currentLists.contains(l)) {
                val cur = currentLists.indexOf(l)
                val curList = if (cur >= 0) {currentLists[cur]} else {null}
                if (curList != null && l.version > curList.version) {
                    FileLogger.instance.logDebug("AvailableStudyLists", " updated!")
                    updateCount++
                }
            }
        }
        return updateCount
    }

    fun getAvailableStudyLists() : ArrayList<StudyList> {
        // Once the cache is set, the version check and database reads are skipped.
        cachedLists ?. run {
            return cachedLists as ArrayList<StudyList>
        }
        FileLogger.instance.logDebug("AvailableStudyLists", "Reading available study lists")

        val availableVersion = readAvailableVersion()
        val installedVersion = readInstalledVersion()

        FileLogger.instance.logDebug("AvailableStudyLists", "Available version: $availableVersion. Installed version: $installedVersion")

        // Any difference triggers a rescan, not only a newer remote version: remote 4 against
        // installed 5 also reads the bundle.
        if (availableVersion != installedVersion) {
            val allLists = mutableListOf<StudyList>()
            cachedLists = allLists
            if (scanBundle(true, allLists)) {
                // Count the number of "new" study lists
                val oldLists = App.db.studyListTable.getCaches()
                // Lists parsed from the bundle that the database did not already hold.
                val newLists : Int = cachedLists!!.count {!oldLists.contains(it)}

                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
                sharedPrefs.edit().putInt("studyListsNewCount", newLists).apply()

                App.db.studyListTable.saveLists(cachedLists!!)
                // Saved only after a successful scan, so after a failed scan the old version stays
                // and the bundle is read again in the next process.
                saveInstalledVersion(availableVersion)
            }
        } else {
            FileLogger.instance.logDebug("AvailableStudyLists", "Using cache (availableVersion == installedVersion)")
            cachedLists = App.db.studyListTable.getCaches()
            FileLogger.instance.logDebug("AvailableStudyLists", "Calling addBillingInfo")
        }
        return cachedLists as ArrayList<StudyList>
    }

    /**
     * Returns true only when every entry is read without an exception; any exception is logged and
     * gives false. PNG entries are passed on only when isUpdate is true.
     */
    private fun scanBundle(isUpdate: Boolean, allLists: MutableList<StudyList>) : Boolean {
        var zipInputStream: ZipInputStream? = null
        try {
            zipInputStream = ZipInputStream(
                    FileStreamUtil.wrap(
                            "StudyLists.ks",
                            BufferedInputStream(App.instance.resources.openRawResource(R.raw.study_lists_ks))))
            while (true) {
                val zipEntry = zipInputStream.nextEntry ?: break
                if (zipEntry.isDirectory) {
                    continue
                }
                if (zipEntry.name == "MANIFEST") {
                    // ManifestReader ignores close, so forEachLine closing its reader leaves the
                    // zip stream open for the entries after MANIFEST.
                    val streamReader = ManifestReader(zipInputStream)
                    readManifest(BufferedReader(streamReader), allLists)
                } else if (zipEntry.name.endsWith(".png")) {
                    if (isUpdate) {
                        LoadListContentTask.copyMediaFile(zipInputStream, zipEntry.name, zipEntry.size)
                    }
                } else {
                    FileLogger.instance.logInfo("AvailableStudyLists", "Unknown file in StudyFiles")
                }
            }
            return true
        } catch (ex: Exception) {
            FileLogger.instance.logException("AvailableStudyLists", "parseAvailableStudyListsFromApp", ex)
        } finally {
            zipInputStream?.close()
        }
        return false
    }

    // -----------------------------------------------------------------------------------------------------

    @Throws(NumberFormatException::class, IOException::class)
    private fun readManifest(reader: BufferedReader, allLists: MutableList<StudyList>) : Boolean {
        // Always returns true; a bad line reaches scanBundle as an exception instead.
        reader.forEachLine(ManifestLineHandler(allLists))
        return true
    }

    private class ManifestReader(stream: InputStream) : InputStreamReader(stream) {
        @Throws(IOException::class)
        override fun close() {
            // Ignore
        }
    }

    /**
     * Handles one manifest line. An "M" record checks the format number and aborts the scan above
     * 2, an "l" record adds a StudyList, and any other record is logged and skipped.
     */
    private class ManifestLineHandler(private val list: MutableList<StudyList>): (String) -> Unit {

        override fun invoke(line: String) {
            // Trailing empty fields are dropped, so "l|a||" gives ["l", "a"]; an empty line gives
            // no fields, and chunks[0] then throws.
            val chunks = "\\|".toRegex().split(line).dropLastWhile { it.isEmpty() }.toTypedArray()
            when {
                chunks[0] == "M" -> {
                    val format = Integer.parseInt(chunks[1])
                    if (format > 2) {
                        throw RuntimeException(App.instance.getString(R.string.error_unknown_version) + format)
                    }
                }
                chunks[0] == "l" -> addParsedRecord(chunks, list)
                else -> {
                    FileLogger.instance.logError("AvailableStudyLists", "Unknown record type " + chunks[0])
                }
            }
        }
    }

    private fun addParsedRecord(fields: Array<String>, list: MutableList<StudyList>) {
        list.add(parseStudyList(fields))
    }

    /**
     * Field 0 is the record type, and field 1 goes to the constructor. Fields 2 to 8 are, in
     * order, lang, version, itemCount, source, sku, mediaCount and sentenceCount, so
     * "l|N|ja|3|120|S|K|10|50" gives version 3 and 50 sentences. Too few fields or a count that is
     * not an integer throws, which fails the scan.
     */
    private fun parseStudyList(fields: Array<String>) = (StudyList(fields[1], false)).apply {
        lang = fields[2]
        version = Integer.parseInt(fields[3])
        itemCount = Integer.parseInt(fields[4])
        source = fields[5]
        sku = fields[6]
        mediaCount = Integer.parseInt(fields[7])
        sentenceCount = Integer.parseInt(fields[8])
    }

}
