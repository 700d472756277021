package jp.selsadex.kanjisenpai.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import jp.selsadex.kanjisenpai.StudyLog

@Dao
interface StudyLogDao2 {
    /**
     * Newest logs first by taken time, capped at limit rows; the LiveData re-emits as the table
     * changes.
     */
    @Query("select * from study_logs order by taken DESC limit :limit")
    fun observeLogs(limit: Int): LiveData<MutableList<StudyLog>>

    @Query("select * from study_logs order by taken DESC limit :limit")
    fun get(limit: Int): MutableList<StudyLog>

    /**
     * Returns null when no log has this key.
     */
    @Query("select * from study_logs where unique_key = :key")
    fun findByKey(key: String): StudyLog?

    @Insert
    fun insert(log: StudyLog): Long

    @Update
    fun update(log: StudyLog): Int

}
