/*
 * Asks for a term's meaning among options while its prompt is the audio button from
 * PromptChallenge. The constructor tags the review with aspect "mA", the same label its factory
 * reports. The factory offers this question only for licensed terms that have a media file, and
 * only while the question factory's study-all setting is on.
 */
package jp.selsadex.kanjisenpai.question

import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.TermRepository
import jp.selsadex.kanjisenpai.db.hasLicense

/**
 * Option question in which the meaning audio is shown and the meaning is given among options.
 */
class AudioMeaningChallenge(studyReview: StudyReview) : PromptChallenge(
    R.string.challengeAudioMeaning, studyReview
) {

    init {
        studyReview.aspect = "mA"
    }

    override fun getSubjectText(): String {
        return term.reading
    }

    override fun getTargetText(): String {
        return "(listen)"
    }

    override val textZoom: Float get() {
        return 1f
    }

    /**
     * Slot 0 gets the asked term's own meanings. The other slots take the meanings of random
     * terms, and three more terms are fetched than there are slots, as spares.
     */
    public override fun choices(): Array<String> {
        // Skip candidate terms that coincide with the asked term
        val options = createEmptyOptions()
        options[0] = getMeaningsText(term)
        val repo = App.db.termRepository
        val excludedTerms = repo.getRandomTerms(options.size + 3)
        var j = 0
        var i = 1
        while (i < options.size && j < excludedTerms.size) {
            // This decrement cancels the increment below, so a coinciding candidate leaves the
            // slot open. With 4 slots, if candidate 1 coincides, slot 2 is filled from candidate
            // 2. If the candidates run out first, unfilled slots keep what createEmptyOptions put
            // there.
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
                return "prefStudyMeaningAudio"
            }

            override val titleResId: Int get() {
                return R.string.pref_study_meaning_audio
            }

            override val label: String get() {
                return "mA"
            }

            override fun matches(term: Term, qf: QuestionFactory): Boolean {
                return term.hasLicense()
            }

            override fun isAllowed(term: Term, qf: QuestionFactory): Boolean {
                return TermRepository.getMediaFile(term) != null && qf.getStudyAll()
            }

            override fun createPrompt(studyReview: StudyReview)
                = AudioMeaningChallenge(studyReview)
        }
    }
}
