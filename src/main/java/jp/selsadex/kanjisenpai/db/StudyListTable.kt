/*
 * Wraps the study-list DAO, reached through App.instance.dataBase, with operations on study lists
 * and their list-term rows: clearing "added" marks, recounting items, replacing cached list
 * snapshots and exporting a list's words to a text file. Most writes first set timestamp from
 * clock.now() and then pass the entity to the DAO. insertTerm and insertList also copy the
 * generated row id back onto the object that was passed in. removeTerm and saveLists group their
 * steps in one runInTransaction call. The companion holds helpers that need no instance: merging
 * billing prices into lists, finding a list's icon file and sorting.
 */
package jp.selsadex.kanjisenpai.db

import android.database.Cursor
import jp.selsadex.kanjisenpai.ListTerm
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.StudyListCache
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.toCache
import java.io.File
import java.io.FileWriter
import java.io.IOException

class StudyListTable : BaseDao() {
    /**
     * Passes the current time to resetStudyList, logs the count the DAO reports and returns it.
     */
    fun clearAllAdded(): Int {
        val result = App.instance.dataBase.studyListDao().resetStudyList(clock.now())
        FileLogger.instance.logInfo(TAG, "Cleared $result added words in all lists")
        return result
    }

    /**
     * Works like clearAllAdded but goes through resetNotStudyingLists.
     */
    fun clearAddedNotStudying(): Int {
        val result = App.instance.dataBase.studyListDao().resetNotStudyingLists(clock.now())
        FileLogger.instance.logInfo(TAG, "Cleared $result added words in not studying lists")
        return result
    }

    fun clearTermAdded(listId: Long, termId: Long) {
        FileLogger.instance.logInfo(TAG, "clearStudyListTermAdded: $listId,$termId")
        // Clearing means writing 0 into added through setTermAdded, so a list/term pair with no
        // row is silently skipped.
        setTermAdded(listId, termId, 0)
    }

    fun countTermInLists(termId: Long, lists: List<Long>): Int {
        return App.instance.dataBase.studyListDao().getTermCountInLists(termId, lists)
    }

    /**
     * Upserts by the (listid, termid) pair and returns false after an insert and true after an
     * update. On insert, st itself gets a timestamp and id; on update, st is left unchanged.
     */
    fun saveTerm(st: ListTerm): Boolean {
        var result = false
        val existing = App.instance.dataBase.studyListDao().getListTerm(st.listid, st.termid)
        if (existing == null) {
            insertTerm(st)
            result = false
        } else {
            // Only extra is carried over from st, so the stored row keeps its own added value and
            // other fields.
            existing.extra = st.extra
            updateTerm(existing)
            result = true
        }
        return result
    }

    private fun insertTerm(term: ListTerm): Long {
        term.timestamp = clock.now()
        // The row id returned by the DAO is stored on term, so callers see it after the call.
        term.id = App.instance.dataBase.studyListDao().insertListTerm(term)
        return term.id
    }

    private fun updateTerm(term: ListTerm): Int {
        term.timestamp = clock.now()
        return App.instance.dataBase.studyListDao().updateListTerm(term)
    }

    fun removeTerm(studyList: StudyList, term: Term) {
        runInTransaction { db ->
            App.instance.dataBase.studyListDao().deleteListTerm(studyList.id, term.id)
            // The recount sits in the same transaction block as the delete. refreshItemCount also
            // refreshes the list's timestamp through updateList.
            refreshItemCount(studyList)
            true
        }
    }

    private fun countItems(list: StudyList): Int {
        return App.instance.dataBase.studyListDao().getListTermCount(list.id)
    }

    fun refreshItemCount(studyList: StudyList) {
        // itemCount is recomputed from getListTermCount instead of being adjusted, so repeated
        // calls give the same result.
        studyList.itemCount = countItems(studyList)
        updateList(studyList)
    }

    /**
     * timestamp defaults to now; clearTermAdded passes 0. When no row exists for the pair, the
     * call does nothing.
     */
    fun setTermAdded(listId: Long, termId: Long, timestamp: Long = clock.now()) {
        val existing = App.instance.dataBase.studyListDao().getListTerm(listId, termId)
        if (existing != null) {
            existing.added = timestamp
            updateTerm(existing)
        }
    }

    fun setStudying(studyList: StudyList, studying: Boolean) {
        studyList.isStudying = studying
        // studyingSince is reset whether studying is switched on or off.
        studyList.studyingSince = clock.now()
        updateList(studyList)
    }

    fun saveLists(studyLists: List<StudyList>) {
        // Calls deleteStudyListCaches first, then inserts each list's toCache() form. Each sl.id
        // is overwritten with the id returned by insertStudyListCache. An empty input still runs
        // the delete.
        runInTransaction { db ->
            App.instance.dataBase.studyListDao().deleteStudyListCaches()
            for (sl in studyLists) {
                sl.timestamp = clock.now()
                sl.id = App.instance.dataBase.studyListDao().insertStudyListCache(sl.toCache())
            }
            true
        }
    }

    fun getCaches(): List<StudyListCache> {
        return App.instance.dataBase.studyListDao().getStudyListCaches()
    }

    fun getStudyingListsForTerm(term: Term): List<StudyList> {
        // Each term row is resolved through getList, which throws if its list id is missing; only
        // lists with isStudying set are kept.
        return App.instance.dataBase.studyListDao().getListTermsForStudy(term.id)
            .asSequence()
            .map { st -> getList(st.listid) }
            .filter { l -> l.isStudying }
            .toList()
    }

    fun getStudyFlags(term: Term): String {
        val studyFlags =
            App.instance.dataBase.studyListDao().getListTermFlags(term.id).map { it ?: "" }.toTypedArray()
        return Term.resolveStudyFlags(studyFlags)
    }

    /* Queries */
    fun getList(listId: Long): StudyList {
        // Throws NullPointerException when no list has this id; getListBySource is the nullable
        // lookup.
        return App.instance.dataBase.studyListDao().getStudyList(listId)!!
    }

    fun getListBySource(source: String): StudyList? {
        return App.instance.dataBase.studyListDao().getStudyListBySource(source)
    }

    fun updateList(studyList: StudyList): Int {
        studyList.timestamp = clock.now()
        return App.instance.dataBase.studyListDao().updateStudyList(studyList)
    }

    fun getListTerm(sl: StudyList, term: Term): ListTerm? {
        return App.instance.dataBase.studyListDao().getListTerm(sl.id, term.id)
    }

    fun getTermCount(studyList: StudyList): Int {
        // Counts with getAddedTermCount, unlike refreshItemCount, which uses getListTermCount.
        return App.instance.dataBase.studyListDao().getAddedTermCount(studyList.id)
    }

    /* Listing */
    fun queryTerms(id: Long, studying: Boolean): Cursor {
        // A true value for studying selects getStudyListCursor; otherwise getListTermCursor is
        // used. The caller owns the returned Cursor and must close it.
        return if (studying) {
            App.instance.dataBase.studyListDao().getStudyListCursor(id)
        } else {
            App.instance.dataBase.studyListDao().getListTermCursor(id)
        }
    }

    val allLists: List<StudyList>
        get() = App.instance.dataBase.studyListDao().get()

    fun getListsForTerm(term: Term): List<StudyList> {
        return App.instance.dataBase.studyListDao().getListTermIds(term.id)
            .asSequence()
            .map { id -> getList(id) }
            .toList()
    }

    /**
     * Each read of allLists runs the query again, so this getter queries twice: once for the
     * capacity and once for the filter.
     */
    val userCreatedLists: ArrayList<StudyList>
        get() = allLists.filterTo(ArrayList(allLists.size)) { list -> list.isUserCreated }

    fun getListsByStudying(studying: Boolean): List<StudyList> {
        return App.instance.dataBase.studyListDao().getStudyListsByStudying(studying)
    }

    fun countLists(): Int {
        // Loads every list row and counts them in memory.
        return App.instance.dataBase.studyListDao().get().size
    }

    fun insertList(studyList: StudyList): Long {
        studyList.timestamp = clock.now()
        studyList.id = App.instance.dataBase.studyListDao().insertStudyList(studyList)
        return studyList.id
    }

    fun removeList(studyList: StudyList): Boolean {
        var list: StudyList? = studyList
        // An id of 0 is treated as unknown, so the list is looked up by source; false is returned
        // when that finds nothing.
        if (studyList.id == 0L) list = getListBySource(studyList.source)
        if (list == null) return false
        FileLogger.instance
            .logInfo(TAG, "Removing list " + list.description + "," + list.lang + "," + list.id)
        App.instance.dataBase.studyListDao().deleteStudyList(list.id)
        return true
    }

    fun needsMigration(): Boolean {
        // True when any non-user-created list has a version below 2013072612. With no such lists,
        // getMinVersion gives Int.MAX_VALUE, so the result is false.
        return getMinVersion() < 2013072612
    }

    /**
     * Removes the list's terms stamped before the time; returns how many.
     */
    fun deleteTermsOlderThan(listid: Long, timestamp: Long): Int {
        return App.instance.dataBase.studyListDao().deleteListTermsOlderThan(listid, timestamp)
    }

    /**
     *
     * @param studyList the [StudyList] to export
     *
     */
    @Throws(IOException::class)
    fun exportWords(studyList: StudyList, file: File) {
        // Writes one word per line in getListTerms order, loading each term by id. The use block
        // closes the writer even when a write throws.
        val fw = FileWriter(file)
        fw.use { fw ->
            App.instance.dataBase.studyListDao().getListTerms(studyList.id)
                .map { st -> App.db.termRepository.getTermById(st.termid) }
                .forEach { term -> fw.append(term.word).appendLine() }
            fw.flush()
        }
    }

    /**
     * Gives the lowest version among non-user-created lists, or Int.MAX_VALUE when there are none.
     */
    private fun getMinVersion(): Int {
        val allLists: List<StudyList> = this.allLists
        return allLists.asSequence()
            .filter { list: StudyList -> !list.isUserCreated }
            .map { sl: StudyList -> sl.version }
            .minOrNull() ?: Int.MAX_VALUE
    }

    companion object {
        private const val TAG = "StudyListTable"

        /**
         * For each premium list whose price is still empty, copies price, currency and
         * priceAmountMicros from the billing entry with the same sku. Because toList() runs both
         * filters before forEach, every matching entry is applied and the last one wins. Always
         * returns true.
         */
        fun addBillingInfo(studyLists: Collection<StudyList>): Boolean {
            FileLogger.instance.logDebug(TAG, "Adding billing info to study lists")
            for (list in studyLists) {
                FileLogger.instance.logDebug(TAG, list.toString())
            }
            val skuDetails: List<StudyList> = App.billingRepository.getStudyListsWithPrices()
            FileLogger.instance.logDebug(TAG, "Billing available")
            for (sd in skuDetails) {
                FileLogger.instance.logDebug(TAG, sd.sku + ": " + sd.price)
            }
            for (list in studyLists) {
                FileLogger.instance.logDebug(TAG, list.sku + ": " + list.description)
                if (list.isPremium) skuDetails.asSequence()
                    .filter { sd: StudyList -> sd.sku == list.sku }
                    .filter { sku: StudyList -> list.price.isEmpty() }
                    .toList()
                    .forEach { sku: StudyList ->
                        list.price = sku.price
                        list.currency = sku.currency
                        list.priceAmountMicros = sku.priceAmountMicros
                        FileLogger.instance.logDebug(TAG, "Price: " + list.price)
                    }
            }
            return true
        }

        fun getIconFile(studyList: StudyList): File? {
            var source = studyList.source
            // For example, source "jlpt.ks" becomes "jlpt", and the method looks for "jlpt.png" in
            // the external "Icons" directory; it returns null when that file does not exist.
            if (source.endsWith(".ks")) source = source.substring(0, source.length - 3)
            val f =
                File(App.instance.getExternalFilesDir("Icons"), source + ".png")
            return if (f.exists()) {
                f
            } else {
                null
            }
        }

        /**
         * Orders the lists by description, in place.
         */
        fun sort(studyLists: MutableList<StudyList>) = studyLists.sortBy { it.description }

    }
}
