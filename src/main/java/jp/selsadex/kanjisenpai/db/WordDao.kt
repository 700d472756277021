package jp.selsadex.kanjisenpai.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import jp.selsadex.kanjisenpai.Term

/**
 * The terms (table term); their meanings and types live in translation.
 */
@Dao
interface WordDao {
    /**
     * Null when no term has this id.
     */
    @Query("SELECT * FROM term WHERE _id=:id")
    fun findById(id: Long): Term?

    @Query("SELECT * FROM term WHERE term=:word AND reading=:reading")
    fun get(word: String, reading: String): Term

    /**
     * Returns -1 when the word and reading are stored already.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(term: Term): Long

    /**
     * Matches on the primary key; returns the rows changed, 0 when the term isn't stored.
     */
    @Update
    fun update(term: Term): Int

    /**
     * The given number of terms, picked at random.
     */
    @Query("SELECT * FROM term ORDER BY RANDOM() LIMIT :count")
    fun findRandom(count: Int): Array<Term>

    /**
     * Up to the given number of terms whose word matches the LIKE pattern, picked at random.
     */
    @Query("SELECT * FROM term WHERE term LIKE :pattern ORDER BY RANDOM() LIMIT :count")
    fun findByWordLike(pattern: String, count: Int): Array<Term>
}
