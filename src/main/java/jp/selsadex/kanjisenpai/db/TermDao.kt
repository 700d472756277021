package jp.selsadex.kanjisenpai.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TermDao {
    /**
     * Uses LIKE on a numeric id, so it only matches exact values.
     */
    @Query("SELECT count(*) FROM TERMS t where t.listid LIKE :listId")
    fun countByListId(listId: Long): Int

    @Query("SELECT * FROM TERMS t where t.term=:term AND t.reading=:reading AND t.listid IN (:list)")
    fun findByWordReadingTypes(term: String, reading: String, list: List<String>): List<TermRecord>

    @Query("SELECT t.id FROM TERMS t where t.term=:term AND t.reading=:reading AND t.listid IN (:list)")
    fun findIdByWordReadingTypes(term: String, reading: String, list: List<String>): Long

    /**
     * A duplicate term, reading and list throws instead of returning -1.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(term: TermRecord): Long
}
