package jp.selsadex.kanjisenpai.fragment

import com.github.mikephil.charting.formatter.ValueFormatter

/** Convert a lambda to a ValueFormatter object. */
inline fun toValueFormatter(crossinline formatter: (Float) -> String): ValueFormatter = object : ValueFormatter() {
    // Each call runs the inlined lambda for one chart axis or label value.
    override fun getFormattedValue(value: Float): String {
        // crossinline lets the lambda be called from inside this object, so it cannot return from
        // the caller.
        return formatter(value)
    }
}

/** The extension form: a lambda's ValueFormatter. */
@JvmName("lambdaToValueFormatter")
fun ((Float) -> String).toValueFormatter(): ValueFormatter = toValueFormatter(this)
