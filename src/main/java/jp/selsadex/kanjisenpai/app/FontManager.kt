package jp.selsadex.kanjisenpai.app

import android.content.Context
import android.graphics.Typeface

/**
 * The typefaces of the fonts in the app's assets (fonts/<name>.ttf), and the one the user chose.
 */
class FontManager(private val context: Context) {
    private val typefaces = HashMap<String, Typeface>()

    /**
     * The fonts the user can choose from: the system's default and the app's own, but the icon font.
     */
    val fontNames: Array<String>
        get() = arrayOf(DEFAULT) + (context.assets.list("fonts") ?: arrayOf())
            .map { it.removeSuffix(".ttf") }.filter { it != GLYPHS }

    /**
     * The named font, or the one chosen in the settings; the system's default when it is not there.
     */
    fun getTypeface(name: String? = null): Typeface {
        val font = name ?: App.defaultPreferences.getString("font", DEFAULT)!!
        // An empty name also means the system's default.
        if (font == DEFAULT || font.isEmpty()) return Typeface.DEFAULT
        // The fallback is cached too, so a font that fails is tried and logged only once per name.
        return typefaces.getOrPut(font) {
            try {
                Typeface.createFromAsset(context.assets, "fonts/$font.ttf")
            } catch (e: RuntimeException) {
                FileLogger.instance.logException("FontManager", "Font $font", e)
                Typeface.DEFAULT
            }
        }
    }

    companion object {
        const val DEFAULT = "default"
        private const val GLYPHS = "Glyphs"
    }
}
