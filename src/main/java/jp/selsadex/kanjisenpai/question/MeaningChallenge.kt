/*
 * Shows a term and asks for its meaning among options, tagging the review with aspect "m" to match
 * its factory label. Which written form is displayed depends on the term's kana flags. The reading
 * appears as subject text only for terms with kanji. choices() builds the options from the term's
 * own meanings plus those of random repository terms, and the factory accepts every term.
 */
package jp.selsadex.kanjisenpai.question

import android.graphics.Typeface
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

/**
 * Option question in which the word is shown and the meaning is given among options.
 */
class MeaningChallenge(studyReview: StudyReview) : OptionQuestion(
    R.string.challengeMeaning, studyReview
) {

    init {
        studyReview.aspect = "m"
    }

    override fun getSubjectText(): String? {
        return if (term.hasKanji) term.reading else null
    }

    override fun getDefaultTypeface(): Typeface? {
        return App.typefaceManager.getTypeface()
    }

    /**
     * studyOnlyKana takes precedence over isUsuallyKana. A usually-kana term shows its reading
     * with the written word beneath it in small brackets, as HTML, e.g.
     * "reading<br><small>[word]</small>".
     */
    override fun getTargetText(): String {
        val term = term
        return if (term.studyOnlyKana)
            term.reading
        else if (term.isUsuallyKana)
            term.reading + "<br><small>[" + term.word + "]</small>"
        else
            term.word
    }

    override val textZoom: Float get() {
        return 1f
    }

    public override fun choices(): Array<String> {
        // Skip candidate terms that coincide with the asked term
        val options = createEmptyOptions()
        options[0] = getMeaningsText(term)
        val repo = App.db.termRepository
        // This is the same candidate walk as in AudioMeaningChallenge: three spare random terms
        // are fetched. A candidate that coincides with the asked term is skipped without using up
        // a slot, so slot i is filled by the next candidate.
        val excludedTerms = repo.getRandomTerms(options.size + 3)
        var j = 0
        var i = 1
        while (i < options.size && j < excludedTerms.size) {
            if (term.coincideWith(excludedTerms[j]))
                i--
            else
                options[i] = getMeaningsForAnswer(excludedTerms[j], term)
            i++
            j++
        }
        return options
    }

    companion object {

        val aspect: PromptFactory = object: PromptFactory {
            override val preferenceKey: String get() {
                return "prefStudyMeaning"
            }

            override val titleResId: Int get() {
                return R.string.pref_study_meaning
            }

            override val label: String get() {
                return "m"
            }

            // Every term qualifies for this aspect, whatever the question factory's settings.
            override fun matches(term: Term, qf: QuestionFactory): Boolean {
                return true
            }

            override fun isAllowed(term: Term, qf: QuestionFactory): Boolean {
                return true
            }

            override fun createPrompt(studyReview: StudyReview)
                = MeaningChallenge(studyReview)
        }
    }
}
