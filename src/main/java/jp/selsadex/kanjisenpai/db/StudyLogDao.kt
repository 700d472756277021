package jp.selsadex.kanjisenpai.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import jp.selsadex.kanjisenpai.StudyLog

@Dao
interface StudyLogDao {
    /**
     * Newest logs first by date, capped at limit rows; the LiveData re-emits as the table
     * changes.
     */
    @Query("select * from studylog order by date DESC limit :limit")
    fun observeLogs(limit: Int): LiveData<MutableList<StudyLog>>

    /**
     * Same order and limit as observeLogs, but read once instead of observed.
     */
    @Query("select * from studylog order by date DESC limit :limit")
    fun get(limit: Int): MutableList<StudyLog>

    /**
     * Returns null when no log has this key.
     */
    @Query("select * from studylog where date = :key")
    fun findByKey(key: String): StudyLog?

    /**
     * Returns -1 when a log for that date exists already.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(log: StudyLog): Long

    /**
     * Matches on the primary key; returns the number of rows changed, 0 when none.
     */
    @Update
    fun update(log: StudyLog): Int

}
