/*
 * Declares how kanji rows are stored and found: an insert that skips a kanji already present, and
 * a lookup by its text.
 */
package jp.selsadex.kanjisenpai.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import jp.selsadex.kanjisenpai.Kanji

@Dao
interface KanjiDao {
    /**
     * Returns -1 when the kanji is stored already.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(kanji: Kanji): Long

    @Query("SELECT * FROM kanji WHERE kanji=:kanji")
    fun findKanji(kanji: String): Kanji?
}
