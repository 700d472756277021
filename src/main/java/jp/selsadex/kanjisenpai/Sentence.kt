/*
 * Holds one example sentence whose target word is wrapped in braces (ASCII or full-width) in its
 * Japanese, hiragana and selected translation texts. The companion regexes pull out the braced
 * word, strip the brace characters, or replace the whole braced span. Equality and hashing use
 * only word, reading and japanese.
 */
package jp.selsadex.kanjisenpai

import java.util.regex.Pattern

data class Sentence (
    val word: String,
    val reading: String,
    val japanese: String,
    val hiragana: String,
    var translations: Array<String>
) {
    var translationIndex : Int = 0
    var timestamp : Long = 0L
    var id : Long = 0L
    var synonymousQuestionAnswers: Array<String>? = null
    var blankQuestionDistractors: Array<String>? = null

    /**
     * This is empty when the text has no braces.
     */
    val japaneseTerm: String
        get() = getMarkedWord(japanese) ?: ""

    val hiraganaTerm: String
        get() = getMarkedWord(hiragana) ?: ""

    /**
     * Throws if translationIndex is outside translations.
     */
    private val translation: String
        get() = translations[translationIndex]

    val translationTerm: String?
        get() = getMarkedWord(translation)

    val japaneseNoMarks: String
        get() = removeMarks(japanese)

    fun getJapanese(markedWord: String): String {
        return substituteMarkedWord(japanese, markedWord)
    }

    fun getHiragana(markedWord: String): String {
        return substituteMarkedWord(hiragana, markedWord)
    }

    fun getTranslation(markedWord: String): String {
        return substituteMarkedWord(translation, markedWord)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != Sentence::class.java) return false

        other as Sentence

        if (word != other.word) return false
        if (reading != other.reading) return false
        if (japanese != other.japanese) return false

        return true
    }

    override fun hashCode(): Int {
        var result = word.hashCode()
        result = 31 * result + reading.hashCode()
        result = 31 * result + japanese.hashCode()
        return result
    }

    companion object {
        private val markedWordPattern = Pattern.compile("[｛{](.+)[}｝]")
        private val markedPattern = Pattern.compile("([｛{].+[}｝])")
        private val marksPattern = Pattern.compile("([｛{}｝])")

        private fun getMarkedWord(text: String): String? {
            val matcher = markedWordPattern.matcher(text)
            return if (matcher.find()) matcher.group(1) else null
        }

        private fun removeMarks(text: String) = marksPattern.matcher(text).replaceAll("")

        private fun substituteMarkedWord(text: String?, markedWord: String): String = markedPattern.matcher(text!!).replaceFirst(markedWord)
    }
}
