package jp.selsadex.kanjisenpai.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(tableName = "translation",
        indices = [Index(name = "INDEX_typeoid", value = ["type","oid"]),
            Index(name = "INDEX_typeoidlang", value = ["type","oid","lang"], unique = true)])
/**
 * Each term ("me") or kanji ("ka") has at most one row per type and language.
 */
class Translation(
        id: Long,
        timestamp: Long,
        var type: String,
        @ColumnInfo(name = "oid") var termId: Long,
        var lang: String,
        var translation: String,
        var extra: String?) : BaseEntity(id, timestamp)
