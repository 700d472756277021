package jp.selsadex.kanjisenpai.db

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey

/**
 * The columns every table has: the row id (0 until the row is first stored) and the time, in
 * seconds, of its last write.
 */
open class BaseEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Long,
    var timestamp: Long?
)
