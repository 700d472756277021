package jp.selsadex.kanjisenpai.question

import android.graphics.Typeface

import java.util.Collections
import java.util.LinkedList

import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

/**
 * Multiple-choice question that shows the reading of the term and asks for its written form; the
 * stated review aspect is "w".
 */
class WritingChallenge (studyReview : StudyReview) : OptionQuestion(R.string.challengeWriting, studyReview) {

    companion object {
        val aspect: StudyPrompt.PromptFactory = object : StudyPrompt.PromptFactory {
            override fun createPrompt(studyReview: StudyReview): StudyPrompt = WritingChallenge(studyReview)

            override val preferenceKey = "prefStudyWriting"

            override val titleResId = R.string.pref_study_writing

            override val label = "w"

            override fun isAllowed(term: Term, qf: QuestionFactory) = true

            override fun matches(term: Term, qf: QuestionFactory) = true
        }
    }

    init {
        studyReview.aspect = "w"
    }

    override fun getTargetText(): String = term.reading

    /**
     * Slot 0 always holds the correct answer, and the other slots are distractors.
     */
    override fun choices(): Array<String> = createEmptyOptions().also {
        it[0] = displayText(term)
        val lookAlikes = buildLookAlikeVariants(it[0])
        when {
            // When look-alike variants exist, the distractors are look-alike spellings of the correct
            // text instead of other terms.
            lookAlikes.size > 1 -> {
                // prepare look-alike options
                Collections.shuffle(lookAlikes)
                // copy non-correct randomized look-alike variations until choices are full
                var si = 1
                for (s in lookAlikes) {
                    // Variants equal to the correct answer are skipped; any slots left unfilled
                    // keep what emptyOptions gave them.
                    if (s != it[0]) it[si++] = s
                    if (si >= it.size) break
                }
            }
            else -> {
                // Three extra terms are fetched so that hits matching the term can be skipped and the
                // options can still fill.
                val words = App.db.termRepository.getRandomTerms(it.size + 3)
                var si = 1
                var wi = 0
                while (si < it.size && wi < words.size) {
                    // A match is not written, and the decrement cancels the increment that
                    // follows, so this slot is retried with the next word.
                    if (term.coincideWith(words[wi])) si--
                    else it[si] = displayText(words[wi])
                    si++
                    wi++
                }
            }
        }
    }

    /**
     * The reading is shown only when the prompt itself is in kanji; otherwise the prompt would
     * give the answer away.
     */
    override fun getSubjectText(): String? = when {
        term.hasKanji && !term.studyOnlyKana -> term.reading
        else -> null
    }


    override fun getTitleTypeface(): Typeface? = App.typefaceManager.getTypeface()

    private fun displayText(term: Term) = when {
        !term.hasKanji || term.studyOnlyKana -> term.reading
        // Words usually written in kana show the reading first, with the kanji form small beneath
        // it.
        term.isUsuallyKana -> term.reading + "\n<small>[" + term.word + "]</small>"
        else -> term.word
    }

    // Each character that has alternatives yields one variant per alternative, up to the first line break.
    private fun buildLookAlikeVariants(r: String, q: String = "", outList: MutableList<String> = LinkedList()): MutableList<String> {
        val char = if (r.isNotEmpty()) r[0] else return outList
        // Variants stop at the first line break, so the markup line from displayText is never
        // altered.
        if (char == '\n') return outList
        val rest = r.substring(1)
        // Each variant swaps only this one character and keeps the prefix q and the rest
        // unchanged. For example, with one alternative at each of two positions, the result is two
        // variants.
        App.db.kanjiDao().getSimilarKanji(char)?.forEach { outList.add(q + it + rest) }
        return buildLookAlikeVariants(rest, q + char, outList)
    }
}
