package jp.selsadex.kanjisenpai

import jp.selsadex.kanjisenpai.app.App

/**
 * The radicals of each kanji, from assets/radicals.txt: one line per kanji, the kanji then its radicals.
 */
private val radicalsByKanji: Map<Char, String> by lazy {
    // Blank lines are dropped so it[0] exists; for a kanji listed twice, the last line wins.
    App.instance.assets.open("radicals.txt").bufferedReader().readLines()
        .filter { it.isNotBlank() }.associate { it[0] to it.substring(1).trim() }
}

val Kanji.radicals: String get() = radicalsByKanji[kanjiChar] ?: ""

/**
 * A stored on or kun reading list ("ジン´ニン") as shown to the user ("ジン、ニン").
 */
fun String.showYomi() = replace("´", "、")
