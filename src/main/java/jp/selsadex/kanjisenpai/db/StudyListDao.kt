/*
 * Room data access for study lists (listinfo), their cached copies (listinfo_cache) and the list
 * table, whose rows tie a term to a list. A list row counts as introduced when added > 0. Rows
 * with added 0 or null are still to be studied, and the reset queries set introduced rows back to
 * 0 with a new timestamp. deleteStudyList removes a list by clearing its list rows before its
 * listinfo row, inside one transaction.
 */
package jp.selsadex.kanjisenpai.db

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import jp.selsadex.kanjisenpai.ListTerm
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.StudyListCache

@Dao
interface StudyListDao {
    /**
     * The number of terms in the lists being studied, as the lists count them.
     */
    @Query("select sum(items) from listinfo where studying > 0")
    fun getListTermTotal(): Int

    @Query("Select * from listinfo")
    fun get(): List<StudyList>

    @Query("Select count(*) from list where listid = :listId")
    fun getListTermCount(listId: Long): Int

    /**
     * The lists that introduced the term, latest first.
     */
    @Query("SELECT l.listid FROM listinfo sl, list l WHERE l.termid=:termId AND l.listid= sl._id AND l.added>0 ORDER BY l.added DESC")
    fun getListTermIds(termId: Long): List<Long>

    @Query("Select * from listinfo_cache")
    fun getStudyListCaches(): List<StudyListCache>

    /**
     * Raw cursor over the list's rows not yet introduced, oldest insert first; the caller must
     * close it.
     */
    @Query("SELECT * FROM list WHERE listid = :listId AND (added=0 OR added IS NULL) ORDER BY _id")
    fun getStudyListCursor(listId: Long): Cursor

    @Query("SELECT * FROM list WHERE listid = :listId ORDER BY _id")
    fun getListTermCursor(listId: Long): Cursor

    @Query("Select * from list where listid = :listId order by _id")
    fun getListTerms(listId: Long): List<ListTerm>

    /**
     * Null when the term is not in the list; the unique (listid, termid) index allows at most one
     * row.
     */
    @Query("Select * from list where listid = :listId and termid = :termId")
    fun getListTerm(listId: Long, termId: Long): ListTerm?

    @Query("SELECT count(*) FROM list WHERE listid = :listId AND added > 0")
    fun getAddedTermCount(listId: Long): Int

    /**
     * Counts the term's rows among the given lists; with one row per list and term, this is how
     * many of those lists hold it.
     */
    @Query("SELECT COUNT(*) FROM list WHERE termid=:termId AND list.listid IN (:listIds)")
    fun getTermCountInLists(termId: Long, listIds: List<Long>): Int

    /**
     * The rows of one term in every list.
     */
    @Query("SELECT * FROM list WHERE termid = :termId")
    fun getListTermsForStudy(termId: Long): List<ListTerm>

    /**
     * The study flags (extra) of the term in the lists that introduced it, latest first.
     */
    @Query("SELECT l.extra FROM listinfo sl, list l WHERE l.termid=:termId AND l.listid=sl._id AND l.added>0 ORDER BY l.added DESC")
    fun getListTermFlags(termId: Long): List<String?>

    /**
     * Returns the new row id; with Room's default abort strategy, a second row for the same list
     * and term throws.
     */
    @Insert
    fun insertListTerm(listTerm: ListTerm): Long

    @Update
    fun updateListTerm(listTerm: ListTerm): Int

    @Query("DELETE FROM list WHERE listid=:listId AND termid=:termId")
    fun deleteListTerm(listId: Long, termId: Long): Int

    /**
     * Deletes the list's terms stamped before the time.
     */
    @Query("DELETE FROM list WHERE listid=:listId AND timestamp<:timestamp")
    fun deleteListTermsOlderThan(listId: Long, timestamp: Long): Int

    /**
     * Marks every introduced term in every list as not introduced and restamps it; returns the
     * number of rows changed.
     */
    @Query("UPDATE list SET added=0, timestamp=:timestamp WHERE added>0")
    fun resetStudyList(timestamp: Long): Int

    /**
     * Same reset, limited to lists whose studying flag is not 1.
     */
    @Query("UPDATE list SET added=0, timestamp=:timestamp WHERE added>0 AND listid in (select li._id from listinfo li where li.studying != 1)")
    fun resetNotStudyingLists(timestamp: Long): Int

    @Query("delete from list where listid = :listId")
    fun clearListTerms(listId: Long): Int

    @Query("delete from listinfo where _id = :id")
    fun deleteStudyListInfo(id: Long): Int

    /** Removes the list's terms, then the list itself. */
    @Transaction
    fun deleteStudyList(id: Long): Int {
        // Terms go first so that no list row keeps pointing at a removed list id. The result is
        // the number of listinfo rows deleted, 0 for an unknown id; the count of terms removed is
        // dropped.
        clearListTerms(id)
        return deleteStudyListInfo(id)
    }


    @Insert
    fun insertStudyList(studyList: StudyList): Long

    @Insert
    fun insertStudyListCache(studyListCache: StudyListCache): Long

    @Update
    fun updateStudyList(studyList: StudyList): Int

    @Query("select * from listinfo where studying = :studying")
    fun getStudyListsByStudying(studying: Boolean): List<StudyList>

    @Query("select * from listinfo where _id = :id")
    fun getStudyList(id: Long): StudyList?

    @Query("select * from listinfo where source = :source")
    fun getStudyListBySource(source: String): StudyList?

    @Query("Delete from listinfo_cache")
    fun deleteStudyListCaches(): Int
}
