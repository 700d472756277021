/*
 * Rounds a float to a given number of decimal places by scaling with a power of ten in double
 * precision.
 */
package jp.selsadex.kanjisenpai.schedule

import kotlin.math.pow

internal object FloatRounder {
    fun round(number: Float, decimalPlaces: Int): Float {
        val multiplier = 10.0.pow(decimalPlaces.toDouble())
        return (kotlin.math.round(number * multiplier) / multiplier).toFloat()
    }
}
