/*
 * Converts between stored TermRecord rows and Sentence objects in both directions. The japanese,
 * hiragana and translation fields go through FileStreamUtil.pack and unpack, keyed by the word.
 * Translations, blank-question distractors and synonymous answers are joined and split on "´".
 * When unpacking, the record's term serves as the key, which matches the word that packing used.
 */
package jp.selsadex.kanjisenpai.db

import android.text.TextUtils

import jp.selsadex.kanjisenpai.Sentence
import jp.selsadex.kanjisenpai.app.FileStreamUtil

/**
 * Unpacks the stored fields using the term as key.
 */

fun TermRecord.toSentence(): Sentence {

    // The key must equal the word used in toSentenceEntity, which is stored as this record's term.
    val key: String = term
    val temp: Sentence = Sentence(
        term,
        reading,
        FileStreamUtil.unpack(key, japanese) ?: "",
        FileStreamUtil.unpack(key, hiragana) ?: "",
        (FileStreamUtil.unpack(key, translation) ?: "").split("´".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    )

    temp.id = id
    // A missing timestamp is read as 0.
    temp.timestamp = timestamp ?: 0
    extra?.let {
        temp.blankQuestionDistractors = it.split("´".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    }
    flags?.let {
        temp.synonymousQuestionAnswers = it.split("´".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    }

    // Spanish selects translation index 1. Every other language selects index 0.
    temp.translationIndex = if(TranslationRepository.language == "es") 1 else 0

    return temp
}

/**
 * Packs the fields using the word as key.
 */

fun Sentence.toSentenceEntity(categoryId: Long): TermRecord {

    val key: String = word

    // The record is stamped with the current clock time, not the sentence's own timestamp. Null
    // distractor or answer arrays stay null in extra and flags.
    return TermRecord(
        id,
        BaseDao.clock.now(),
        word,
        reading,
        categoryId,
        FileStreamUtil.pack(key, japanese) ?: "",
        FileStreamUtil.pack(key, hiragana) ?: "",
        FileStreamUtil.pack(key, TextUtils.join("´", translations)) ?: "",
        extra = blankQuestionDistractors?.let{ TextUtils.join("´", it) },
        flags = synonymousQuestionAnswers?.let{ TextUtils.join("´", it) }
    )
}
