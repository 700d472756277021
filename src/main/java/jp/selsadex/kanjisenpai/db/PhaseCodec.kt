/*
 * Room converters storing Review.Phase by ordinal, so reordering the enum constants changes how
 * stored numbers are read back.
 */
package jp.selsadex.kanjisenpai.db

import androidx.room.TypeConverter
import jp.selsadex.kanjisenpai.Review

class PhaseCodec {
    @TypeConverter
    fun toPhase(i: Int): Review.Phase {
        return Review.Phase.values()[i]
    }

    @TypeConverter
    fun fromPhase(v: Review.Phase): Int {
        return v.ordinal
    }
}
