/*
 * Room converters storing three dates as comma-separated epoch milliseconds, written in NEW,
 * LEARNING, REVIEW ordinal order and read back by position; fewer than three fields throws.
 */
package jp.selsadex.kanjisenpai.db

import androidx.room.TypeConverter
import java.util.Date
import jp.selsadex.kanjisenpai.Review

class ReviewDateCodec {
    @TypeConverter
    fun parseDates(value: String): Array<Date> {
        val dateL = value.split(",")
        return arrayOf(
                Date(dateL[0].toLong()), Date(dateL[1].toLong()), Date(dateL[2].toLong()))
    }

    @TypeConverter
    fun formatDates(v: Array<Date>): String {
        return """${v[Review.Phase.NEW.ordinal].time},${v[Review.Phase.LEARNING.ordinal].time},${v[Review.Phase.REVIEW.ordinal].time}"""
    }
}
