package jp.selsadex.kanjisenpai.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TranslationDao {
    @Insert
    fun insert(translation: Translation): Long

    @Update
    fun update(translation: Translation): Int

    /**
     * Returns rows in any language, used as a fallback when the wanted language is missing.
     */
    @Query("SELECT * FROM TRANSLATIONS WHERE type=:type AND term_id=:termId")
    fun listByTypeAndTermId(type: String, termId: Long): List<Translation>

    @Query("SELECT * FROM TRANSLATIONS WHERE type=:type AND term_id=:termId AND lang=:lang")
    fun findByTypeTermIdLang(type: String, termId: Long, lang: String): Translation?
}
