package jp.selsadex.kanjisenpai

import java.util.regex.Pattern

/**
 * Greedy match: with two marked words, the group spans from the first opening brace to the last
 * closing one. Half-width and full-width braces can be mixed.
 */
private val markedWordPattern = Pattern.compile("[｛{](.+)[}｝]")
private val markedPattern = Pattern.compile("([｛{].+[}｝])")
private val marksPattern = Pattern.compile("([｛{}｝])")

val String.markedWord: String? get() {
    val matcher = markedWordPattern.matcher(this)
    return if (matcher.find()) matcher.group(1) else null
}

fun String.removeMarks() = marksPattern.matcher(this).replaceAll("")

/**
 * Throws when called on null. Replaces only the first marked span, braces included.
 */
fun String?.substituteMarkedWord(markedWord: String): String = markedPattern.matcher(this!!).replaceFirst(markedWord)
