/*
 * Room converters between Date and epoch milliseconds, passing null through in both directions.
 */
package jp.selsadex.kanjisenpai.db

import androidx.room.TypeConverter
import java.util.Date

class DateConverter {

    @TypeConverter
    fun toDate(timestamp: Long?): Date? {
        return timestamp?.run { Date(this)}
    }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? {
        return date?.run { date.time}
    }
}
