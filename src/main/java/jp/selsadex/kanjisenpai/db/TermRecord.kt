/*
 * Room entity for the sentence table, keyed through BaseEntity.
 */
package jp.selsadex.kanjisenpai.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The index on term and reading is not unique, so one word can have sentences in several lists;
 * the DAO queries narrow them by listid.
 */
@Entity(tableName = "sentence",
        indices = [Index(name = "SENTENCE_term_reading", value = ["term","reading"])])
/**
 * An example sentence of a word and reading, from one list.
 */
class TermRecord(
        id: Long,
        timestamp: Long,
        var term: String,
        var reading: String,
        var listid: Long,
        var japanese: String,
        var hiragana: String,
        var translation: String,
        @ColumnInfo(name = "bqd") var extra: String?,
        @ColumnInfo(name = "sqa") var flags: String?
) : BaseEntity(id, timestamp)
