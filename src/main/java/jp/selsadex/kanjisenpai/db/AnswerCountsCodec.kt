/*
 * Converts a four-slot answer tally to and from the comma-separated text Room stores, for example
 * "3,0,5,1" and back.
 */
package jp.selsadex.kanjisenpai.db

import androidx.room.TypeConverter
import jp.selsadex.kanjisenpai.Review

class AnswerCountsCodec {

    @TypeConverter
    fun parseCounts(value: String): Array<Int> {
        // Reads the first four fields by position, so fewer fields or a field that is not an
        // integer throws.
        return value.split(",")
                .let { arrayOf(it[0].toInt(),
                        it[1].toInt(),
                        it[2].toInt(),
                        it[3].toInt()) }
    }

    @TypeConverter
    fun formatCounts(v: Array<Int>): String {
        return v[Review.Answer.AGAIN.ordinal].toString() + "," +
                v[Review.Answer.HARD.ordinal].toString() + "," +
                v[Review.Answer.GOOD.ordinal].toString() + "," +
                v[Review.Answer.EASY.ordinal].toString()
    }
}
