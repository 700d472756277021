/*
 * Room access to the translation table. Inserts skip rows that clash with the unique type, object
 * and language index. Lookups go by type and object id, with or without the language.
 */
package jp.selsadex.kanjisenpai.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TranslationDao {
    /**
     * Returns -1 when a row for the type, object and language exists already.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(translation: Translation): Long

    /**
     * Matches the row by its primary key and returns how many rows changed.
     */
    @Update
    fun update(translation: Translation): Int

    /**
     * Has no ORDER BY, so the row order is whatever SQLite returns.
     */
    @Query("SELECT * FROM translation WHERE type=:type AND oid=:termId")
    fun listByTypeAndTermId(type: String, termId: Long): List<Translation>

    /**
     * Null when that language has no row.
     */
    @Query("SELECT * FROM translation WHERE type=:type AND oid=:termId AND lang=:lang")
    fun findByTypeTermIdLang(type: String, termId: Long, lang: String): Translation?
}
