package jp.selsadex.kanjisenpai.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import jp.selsadex.kanjisenpai.StudyList

/**
 * Deleting a list keeps its terms but sets their listid to null.
 */
@Entity(tableName = "TERMS", foreignKeys = [ForeignKey(
        entity = StudyList::class,
        parentColumns = ["id"],
        childColumns = ["listid"],
        onDelete = ForeignKey.SET_NULL)],
        indices = [(Index(value = ["term","reading","listid"],
                unique = true))])
/**
 * A word and reading pair is unique within one list, but may appear in several lists.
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
        var extra: String?,
        var flags: String?
) : BaseEntity(id, timestamp)
