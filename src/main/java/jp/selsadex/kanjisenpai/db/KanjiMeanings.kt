/*
 * Stores and loads a kanji's meaning as a "ka" translation row keyed by the kanji id. Saving uses
 * the current language, while loading may fall back to another language or a placeholder.
 */
package jp.selsadex.kanjisenpai.db

import jp.selsadex.kanjisenpai.Kanji
import jp.selsadex.kanjisenpai.app.App

fun saveMeaning(kanji: Kanji): Kanji {
    writeMeaning(kanji)
    return kanji
}

fun loadMeaning(kanji: Kanji): Kanji {
    readMeaning(kanji)
    return kanji
}

private fun readMeaning(kanji: Kanji): Kanji {
    kanji.meaning = App.db.translationRepository.getTranslation("ka", kanji.id).translation
    return kanji
}

private fun writeMeaning(kanji: Kanji): Kanji {
    App.db.translationRepository.saveTranslation(
            Translation(0, 0, "ka", kanji.id, TranslationRepository.language, kanji.meaning, null))
    return kanji
}
