/*
 * Sends one analytics event for each study question shown, carrying the word and reading joined by
 * a slash, along with the review's aspect and phase.
 */
package jp.selsadex.kanjisenpai.fragment

import androidx.core.os.bundleOf
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.question.StudyPrompt

fun logStudyQuestion(prompt: StudyPrompt) {
    sendStudyEvent(prompt)
}

/** Log a study question event to analytics. */
private fun sendStudyEvent(prompt: StudyPrompt) {
    App.instance.firebaseAnalytics.logEvent(
        "study_question",
        bundleOf(
            "word" to prompt.term.word + "/" + prompt.term.reading,
            "aspect" to prompt.studyReview.aspect,
            "phase" to prompt.studyReview.phase.toString()
        )
    )
}
