package jp.selsadex.kanjisenpai.db

import jp.selsadex.kanjisenpai.Kanji
import jp.selsadex.kanjisenpai.app.App

/**
 * The kanji (table kanji) with their meanings (translation "ka").
 */
class KanjiRepository : BaseDao() {
    /**
     * Fetched on every use rather than held.
     */
    private val dao get() = App.instance.dataBase.kanjiDao()

    /**
     * Stores the kanji, or finds it stored already, and saves its meaning in the current language.
     */
    fun saveKanji(kanji: Kanji): Long {
        kanji.timestamp = now()
        // insert returns -1 for a kanji stored already; the stored row's id is then fetched, so
        // the meaning is saved against that row.
        kanji.id = dao.insert(kanji)
        if (kanji.id == -1L) {
            kanji.id = dao.findKanji(kanji.kanji)!!.id
        }
        saveMeaning(kanji)
        return kanji.id
    }

    fun findKanji(c: Char): Kanji? = dao.findKanji(c.toString())?.let { loadMeaning(it) }

    /**
     * True when every character of the word has stroke data.
     */
    fun hasKanjiData(word: String) = word.all { dao.findKanji(it.toString()) != null }

    /**
     * The kanji that look like this one, as one string.
     */
    fun getSimilarKanji(c: Char): String? = dao.findKanji(c.toString())?.similar
}
