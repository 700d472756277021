package jp.selsadex.kanjisenpai

/**
 * True for a kanji: a CJK ideograph, or the repetition mark 々.
 */
fun isKanji(c: Char) = c in '\u4e00'..'\u9fff' || c in '\u3400'..'\u4dbf' || c == '々'

/**
 * Without JvmName, this getter and isKanji(Char) would have one JVM signature.
 */
val Char.isKanji @JvmName("isKanjiChar") get() = isKanji(this)

fun hasKanji(text: String) = text.any { isKanji(it) }

/**
 * Without JvmName, this and hasKanji(String) would clash on the JVM.
 */
@JvmName("stringHasKanji")
fun String.hasKanji() = hasKanji(this)
