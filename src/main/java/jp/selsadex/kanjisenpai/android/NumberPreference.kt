/*
 * An EditTextPreference whose value is stored as an Int kept within limits read from XML
 * attributes. The two-argument constructor reads the limits; the other constructors leave both at
 * 0. Typed text is parsed and clamped on save, and the stored Int is clamped again when read back
 * as text.
 */
package jp.selsadex.kanjisenpai.android

import android.content.Context
import android.util.AttributeSet
import androidx.preference.EditTextPreference

class NumberPreference : EditTextPreference {
    private var minValue: Int = 0
    private var maxValue: Int = 0

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // index 1 holds the minimum, index 0 the maximum
        val a = context.theme.obtainStyledAttributes(attrs, StyleableAttributes.NUMBER_PREFERENCE, 0, 0)
        try {
            minValue = a.getInteger(1, 0)
            maxValue = a.getInteger(0, 100)
        } finally {
            a.recycle()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : this(context, attrs, defStyle, 0) {}

    private fun clamp(value: Int): Int {
        // With limits 1..100, 250 becomes 100 and -5 becomes 1.
        return Math.max(Math.min(value, maxValue), minValue)
    }

    /**
     * Null or unparsable text falls back to minValue; "abc" gives 1 with limits 1..100.
     */
    private fun parseValue(persistedString: String?): Int {
        if (persistedString == null)
            return minValue
        try {
            return clamp(Integer.parseInt(persistedString))
        } catch (e: NumberFormatException) {
            return minValue
        }

    }

    override fun getSummary(): CharSequence {
        // Summary "Cards" shows as "Cards (1 - 100)"; a null summary gives " (1 - 100)".
        return super.getSummary()?.toString().orEmpty() + " (" + minValue + " - " + maxValue + ')'
    }

    override fun getText(): String {
        return clamp(sharedPreferences.getInt(key, minValue)).toString()
    }

    /**
     * Saves the text to the [.getSharedPreferences].
     *
     * @param text The text to save
     */
    override fun setText(text: String) {
        // Persists an Int rather than a String, which is why getText reads with getInt.
        sharedPreferences.edit().putInt(key, parseValue(text)).apply()
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        if (restoreValue) {
            // Rewrites the stored Int, or minValue when none is stored.
            persistInt(getPersistedInt(minValue))
        } else {
            super.onSetInitialValue(restoreValue, defaultValue)
        }
    }
}
