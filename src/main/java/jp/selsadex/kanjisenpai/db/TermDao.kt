/*
 * Room queries on the sentence table that count, find, insert and delete example sentences, scoped
 * by list id.
 */
package jp.selsadex.kanjisenpai.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TermDao {
    @Query("SELECT count(*) FROM sentence t where t.listid LIKE :listId")
    fun countByList(listId: Long): Int

    /**
     * The list ids are passed as strings and bound into the IN clause.
     */
    @Query("SELECT * FROM sentence t where t.term=:term AND t.reading=:reading AND t.listid IN (:list)")
    fun findSentences(term: String, reading: String, list: List<String>): List<TermRecord>

    /**
     * 0 when no sentence matches.
     */
    @Query("SELECT t._id FROM sentence t where t.term=:term AND t.reading=:reading AND t.listid IN (:list)")
    fun findSentenceId(term: String, reading: String, list: List<String>): Long

    /**
     * A constraint conflict throws instead of returning -1.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertSentence(term: TermRecord): Long

    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM sentence WHERE listid=:listId")
    fun deleteForList(listId: Long): Int
}
