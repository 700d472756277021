@file:JvmName("PercentUtils")
package jp.selsadex.kanjisenpai.fragment

/** Parse a percent string into a fraction, the inverse of formatPercent, or 0 if it is not a number. */
fun parseFloat(value: String): Float {
    return (value.toFloatOrNull() ?: 0f) / 100
}

fun formatPercent(f: Float): String {
    // Converts a fraction to a whole percent, e.g. 0.256 becomes "26"; uses the default locale.
    return String.format("%.0f", f * 100)
}
