/*
 * Reads, writes, deletes and counts sentence rows by delegating to the app database's
 * sentenceRecordDao. Lookups are limited to study lists that have a positive sentence count and
 * whose sku the billing repository reports as owned. A term's reading is passed as empty whenever
 * it equals the word. Saving converts a Sentence into a TermRecord first.
 */
package jp.selsadex.kanjisenpai.db

import java.util.LinkedList

import jp.selsadex.kanjisenpai.Sentence
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.app.App

class SentenceDao : BaseDao() {

    companion object {

        // Ids of the purchased study lists that contain sentences.

        fun activeListIds() =
            App.db.studyListTable.allLists
                .asSequence()
                .filter { list -> list.sentenceCount > 0 && App.billingRepository.isSkuOwned(list.sku) }
                .map { category -> category.id.toString() }
                .toList()
    }


    /**
     * Returns 0 without querying when no owned list holds sentences.
     */
    fun findSentenceId(term: Term): Long {
        val sentenceListIds = activeListIds()
        if(sentenceListIds.isEmpty()) return 0

        // For word 猫 with reading ねこ, "ねこ" is passed; for word ねこ with reading ねこ, "" is passed,
        // so kana-only terms match on the word alone.
        val reading = if(term.word == term.reading) "" else term.reading
        return App.instance.dataBase.sentenceRecordDao.findSentenceId(term.word, reading, sentenceListIds)
    }

    /**
     * Any number of sentences might be found.
     */

    fun findSentences(term: Term): List<Sentence> {
        // An empty result here comes from skipping the query, not from a lookup that matched
        // nothing.
        val sentenceListIds = activeListIds()
        if(sentenceListIds.isEmpty()) return LinkedList()

        val reading = if(term.word == term.reading) "" else term.reading
        return App.instance.dataBase.sentenceRecordDao
            .findSentences(term.word, reading, sentenceListIds)
            .asSequence()
            .map { it.toSentence() }
            .filterNotNull()
            .toList()
    }

    fun saveSentence(s: Sentence, categoryId: Long): Long {
        val r: TermRecord = s.toSentenceEntity(categoryId)
        // The timestamp set while building the record is replaced by this one, taken just before
        // the insert.
        r.timestamp = clock.now()
        // The caller gets the id returned by the insert, not the sentence's previous id.
        r.id = App.instance.dataBase.sentenceRecordDao.insertSentence(r)

        return r.id
    }

    /**
     * Returns the Int the underlying delete reports for the list.
     */
    fun deleteForList(categoryId: Long): Int =
        App.instance.dataBase.sentenceRecordDao.deleteForList(categoryId)

    fun countSentences(categoryId: Long): Int =
        App.instance.dataBase.sentenceRecordDao.countByList(categoryId)
}
