/*
 * Loads and stores terms through the term DAO and attaches their meanings, which are kept as
 * translation rows. Inserts run inside transactions. When an insert returns -1, the existing row
 * is looked up by word and reading and its id is reused. The companion locates a term's mp3 file
 * in per-SKU external files directories. It checks the free directory first, then each owned SKU.
 */
package jp.selsadex.kanjisenpai.db

import android.text.TextUtils
import java.io.File
import java.util.LinkedList
import jp.selsadex.kanjisenpai.Kanji
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger

class TermRepository : BaseDao() {

    companion object {
        /**
         * Returned when an id has no row, so callers always get a term back, never null; a new one
         * each time, since callers set its flags and source.
         */
        private val notFoundTerm get() = Term(0, 0,
                "桜", "さくら", arrayOf("NOT FOUND cherry tree"), arrayOf("名詞"), true)

        fun clearSkus(skus: Array<String>) {
        }

        /**
         * Returns the first existing file, searching the free directory first and then each owned
         * SKU in the order the billing repository lists them; null if none exists.
         */
        fun getMediaFile(term: Term): File? {
            return findMediaFile(term.word, term.reading)
        }

        fun getFreeMediaFile(term: Term): File? {
            return findMediaFileInSku(term.word, term.reading, "FREE")
        }

        private fun findMediaFile(word: String, reading: String): File? {
            FileLogger.instance.logDebug("TermTable", "getMediaFile: word=$word, reading=$reading"
                    + ",dir=" + App.instance.getExternalFilesDir("FREE")
                    + ", skus=" + TextUtils.join(",", App.billingRepository.getOwnedSkus()))
            val f = findMediaFileInSku(word, reading, "FREE")
            if (f != null) return f
            for (sku in App.billingRepository.getOwnedSkus()) {
                FileLogger.instance.logDebug("TermTable", "getMediaFile sku=$sku")
                val skuFile = findMediaFileInSku(word, reading, sku)
                if (skuFile != null) return skuFile
            }
            FileLogger.instance.logDebug("TermTable", "Audio not found")
            return null
        }

        /**
         * The file name is word, a comma, then the reading, or nothing when the reading equals the
         * word. Example: word "さくら" with reading "さくら" gives "さくら,.mp3".
         */
        private fun findMediaFileInSku(word: String, reading: String, sku: String?): File? {
            val dir = App.instance.getExternalFilesDir(sku)
            val f = File(dir, "$word,${if (reading == word) "" else reading}.mp3")
            FileLogger.instance.logDebug("TermTable", "Trying media file $f")
            return if (f.exists()) f else null
        }

        /**
         * Collects every list's sku, duplicates included, and passes them to clearSkus.
         */
        fun refreshSkus() {
            val lists = App.db.studyListTable.allLists
            val skus = LinkedList<String>()
            for (list in lists) {
                skus.add(list.sku)
            }
            clearSkus(skus.toTypedArray())
        }
    }

    /**
     * Runs one translation lookup per returned term to fill in its meanings.
     */
    fun getRandomTerms(count: Int): Array<Term> {
        val terms = App.instance.dataBase.termDao.findRandom(count)
        for (term in terms) {
            term.loadMeaning()
        }
        return terms
    }

    /**
     * A missing id gives a fresh placeholder term, so callers never get null.
     */
    fun getTermById(id: Long): Term {
        val term = App.instance.dataBase.termDao.findById(id)
        if (term != null) {
            term.loadMeaning()
            return term
        }
        return notFoundTerm
    }

    fun getSimilarTerms(term: Term, count: Int): Array<Term> {
        val pattern = term.substituteKanji("%")
        // A pattern of only "%" would match every word, so random terms are returned instead.
        if (pattern == "%") {
            return getRandomTerms(count)
        }
        val terms = App.instance.dataBase.termDao.findByWordLike(pattern, count)
        for (term in terms) {
            term.loadMeaning()
        }
        return terms
    }

    /**
     * Saves the meaning only when the row was inserted. It returns the id, which is -1 when the
     * insert did not add a row, so callers can switch to the existing row.
     */
    private fun insertTermRecord(term: Term): Long {
        runInTransaction {
            term.timestamp = BaseDao.now()
            term.id = App.instance.dataBase.termDao.insert(term)
            if (term.id != -1L) {
                term.saveMeaning()
            }
            true
        }
        return term.id
    }

    /**
     * Runs as one transaction, so a failure rolls back every kanji and term. A term that already
     * exists only takes over the stored row's id, and its fields and meaning are left as they
     * were.
     */
    fun saveKanjiAndTerms(kanji: List<Kanji>, terms: List<Term>) {
        runInTransaction {
            for (k in kanji) {
                App.db.kanjiDao().saveKanji(k)
            }
            for (term in terms) {
                term.id = insertTermRecord(term)
                if (term.id == -1L) {
                    val existing = App.instance.dataBase.termDao.get(term.word, term.reading)
                    term.id = existing.id
                }
            }
            true
        }
    }

    /**
     * Insert-or-update. When the insert gives -1, the id is replaced by the existing row's id,
     * then that row and its meaning are overwritten with this term's data.
     */
    fun addTerm(term: Term): Long {
        if (insertTermRecord(term) != -1L) {
            return term.id
        }
        runInTransaction {
            val existing = App.instance.dataBase.termDao.get(term.word, term.reading)
            term.id = existing.id
            App.instance.dataBase.termDao.update(term)
            term.saveMeaning()
            true
        }
        return term.id
    }
}
