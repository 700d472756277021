package jp.selsadex.kanjisenpai.db

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import jp.selsadex.kanjisenpai.ListTerm
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.StudyListCache

@Dao
interface StudyListDao {
    @Query("Select count(*) from list")
    fun getListTermTotal(): Int

    @Query("Select * from listinfo")
    fun get(): List<StudyList>

    @Query("Select count(*) from list where listid = :listId")
    fun getStudyListCount(listId: Long): Int

    @Query("Select count(*) from list where listid = :listId")
    fun getListTermCount(listId: Long): Int

    @Query("Select _id from list where listid = :listId")
    fun getListTermIds(listId: Long): List<Long>

    @Query("Select * from listinfo_cache")
    fun getStudyListCaches(): List<StudyListCache>

    /**
     * The subquery acts as a condition: if the list is missing or studying_since is 0, it yields
     * NULL or false and the count becomes 0.
     */
    @Query("Select count(*) from list where listid=:listId AND (select studying_since from listinfo where _id = :listId and studying_since!=0)")
    fun getUnlearnedCount(listId: Long): Int

    @Query("Select _id, added, extra, termid, listid from list where listid = :listId order by _id")
    fun getStudyListCursor(listId: Long): Cursor

    @Query("Select _id, added, extra, termid, listid from list where listid = :listId")
    fun getListTermCursor(listId: Long): Cursor?

    @Query("Select * from list where listid = :listId order by _id")
    fun getListTerms(listId: Long): List<ListTerm>

    @Query("Select * from list where listid = :listId and termid = :termId")
    fun getListTerm(listId: Long, termId: Long): ListTerm?

    @Query("select count(*) from list where listid = :listId and termid = :termId")
    fun countListTerm(listId: Long, termId: Long): Int

    /**
     * Terms come back shuffled on each call, so two calls give different orders.
     */
    @Query("select * from list where listid = :listId order by RANDOM()")
    fun getListTermsForStudy(listId: Long): List<ListTerm>


    /**
     * Terms with no matching term row are left out by the inner join, so this list can be shorter
     * than getListTermCount.
     */
    @Query("select term.term || '/' || term.reading from list join term on list.termid = term._id where list.listid = :listId order by list._id")
    fun getListTermNames(listId: Long): List<String>

    @Insert
    fun insertListTerm(listTerm: ListTerm): Long

    @Update
    fun updateListTerm(listTerm: ListTerm): Int

    @Query("delete from list where termid = :termId and listid = :listId")
    fun removeListTerm(listId: Long, termId: Long): Int

    @Query("delete from list where listid = :listId")
    fun clearListTerms(listId: Long): Int

    @Query("delete from listinfo where _id = :id")
    fun deleteStudyList(id: Long): Int

    /** Removes the list's terms, then the list itself. */
    fun deleteStudyListWithTerms(id: Long): Int {
        clearListTerms(id)
        return deleteStudyList(id)
    }

    /**
     * An empty ids list matches no rows. The ids here are term ids, not row _id values.
     */
    @Query("delete from list where listid = :listId and termid in (:ids)")
    fun deleteListTermsByIds(listId: Long, ids: List<Long>): Int


    @Insert
    fun insertStudyList(studyList: StudyList): Long

    @Insert
    fun insertStudyListCache(studyListCache: StudyListCache): Long

    @Update
    fun updateStudyList(studyList: StudyList): Int

    @Query("Update listinfo Set studying = 1 where _id = :listId")
    fun markListStudied(listId: Long): Int

    @Query("select * from listinfo where studying = :studying")
    fun getStudyListsByStudying(studying: Boolean): List<StudyList>

    @Query("select * from listinfo where _id = :id")
    fun getStudyList(id: Long): StudyList

    /**
     * Lists with an empty source are excluded. Because the return type is not nullable, a lookup
     * that finds no row will not give back null.
     */
    @Query("select * from listinfo where description = :description and source != \"\"")
    fun getStudyListByDescription(description: String): StudyList

    @Query("Delete from listinfo_cache")
    fun deleteStudyListCaches(): Int

    /**
     * Rows are appended to valuedatatable without clearing it first, so repeated calls leave
     * duplicates; the result is the number of rows inserted.
     */
    @Query("insert into valuedatatable(_str1, _str2) select t.term, t.reading from list as l join term as t on l.termid = t._id where l.listid = :listId")
    fun populateTermLookup(listId: Long): Int
}
