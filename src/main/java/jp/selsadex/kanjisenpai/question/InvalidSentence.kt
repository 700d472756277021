/*
 * Supplies one shared placeholder Sentence, returned on every call instead of building a new one.
 */
package jp.selsadex.kanjisenpai.question

import jp.selsadex.kanjisenpai.Sentence

private val INVALID_SENTENCE = Sentence("Invalid word", "Invalid reading",
        "Kana", "Hiragana", arrayOf("a", "b"))

fun getInvalidSentence(): Sentence {
    return INVALID_SENTENCE
}
