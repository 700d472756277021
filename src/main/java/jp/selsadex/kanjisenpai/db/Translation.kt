package jp.selsadex.kanjisenpai.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(tableName = "TRANSLATIONS", foreignKeys = [(ForeignKey(
        entity = TermRecord::class,
        parentColumns = ["id"],
        childColumns = ["term_id"],
        onDelete = ForeignKey.CASCADE))],
        indices = [(Index(value = ["type","term_id","lang"],
                unique = true))])
/**
 * Each term has at most one row per type and language; rows are deleted along with their term.
 */
class Translation(
        id: Long,
        timestamp: Long,
        var type: String,
        @ColumnInfo(name = "term_id") var termId: Long,
        var lang: String,
        var translation: String,
        var extra: String?) : BaseEntity(id, timestamp)
