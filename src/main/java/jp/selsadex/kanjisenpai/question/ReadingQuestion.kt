/*
 * Builds a multiple-choice question that asks for a term's reading. The prompt shows the term's
 * word and its meanings, and the answer choices mix the correct reading with similar readings and
 * readings of other terms. The companion factory registers it with QuestionFactory under the label
 * "r" and turns it on through the prefStudyReading preference.
 */
package jp.selsadex.kanjisenpai.question

import android.graphics.Typeface
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

class ReadingQuestion(studyReview: StudyReview) : OptionQuestion(R.string.challengeReading, studyReview) {

    /**
     * Tags the review with the same label as the companion factory, so
     * QuestionFactory.createQuestion sends it back here.
     */
    init {
        studyReview.aspect = "r"
    }

    override fun getTargetText(): String {
        return term.word
    }

    /**
     * Appends up to n shuffled readings similar to reading, skipping any already in the list, and
     * stops once n are added or the candidates run out.
     */
    private fun addSimilarReadings(list: MutableList<String>, reading: String, n: Int) {
        var n = n
        for (alt in Term.getSimilarReadings(reading).shuffled()) {
            if (list.contains(alt)) continue
            list += alt
            --n
            if (n <= 0) {
                return
            }
        }
    }

    /**
     * The correct reading always comes first. The rest is split evenly: writingVariants groups of
     * n readings make at most six. For example, writingVariants = 2 gives n = 3, so two readings
     * similar to the correct one plus three from one other term make six.
     */
    override fun choices(): Array<String> {
        val options = ArrayList<String>(6)

        val correct = term.reading
        options += correct

        val writingVariants = randomInt(3) + 1
        val n = 6 / writingVariants

		addSimilarReadings(options, correct, n - 1)

        // add readings of matching terms as distractors
        val matchingTerms = App.db.termRepository.getSimilarTerms(term, 9)
        var vars = 0
        var i = 0
        // Skips terms that coincideWith this one, and stops after writingVariants - 1 other terms
        // or at the end of the candidate list.
        while (vars < (writingVariants - 1) && i < matchingTerms.size) {
            if (!term.coincideWith(matchingTerms[i])) {
                addSimilarReadings(options, matchingTerms[i].reading, n)		// todo: using alternate reading for kanji disambiguation
                ++vars
            }
            ++i
        }

        // fill in remaining options with readings of other terms
        if (options.size < 6) {
            val spellingVariants: Array<Term> = App.db.termRepository.getRandomTerms(6)
            var i = 0
            while (options.size < 6 && i < spellingVariants.size) {
                if (!term.coincideWith(spellingVariants[i]) && !options.contains(spellingVariants[i].reading)) {
                    options += spellingVariants[i].reading
                }
                ++i
            }
        }

        return options.toTypedArray()
    }

    override fun getTitleTypeface(): Typeface? {
        return App.typefaceManager.getTypeface()
    }

    override fun getTermTypeface(): Typeface? {
        return App.typefaceManager.getTypeface()
    }

    override fun getDefaultTypeface(): Typeface? {
        return App.typefaceManager.getTypeface()
    }

    override fun getSubjectText(): String {
        return getMeaningsText(term)
    }

    companion object {
        val aspect: PromptFactory = object : PromptFactory {
            override val preferenceKey: String get() {
                return "prefStudyReading"
            }
            override val label: String get() {
                return "r"
            }
            // matches always returns true, so this aspect never sets QuestionFactory's forcedTerm;
            // it is allowed only for terms with shouldStudyKanji.
            override fun isAllowed(term: Term, qf: QuestionFactory): Boolean {
                return term.shouldStudyKanji
            }
            override fun matches(term: Term, qf: QuestionFactory): Boolean {
                return true
            }
            override fun createPrompt(studyReview: StudyReview): StudyPrompt {
                return ReadingQuestion(studyReview)
            }
            override val titleResId: Int get() {
                return R.string.pref_study_reading
            }
        }

    }
}
