/*
 * Presents a term the user has not studied yet as a non-interactive card rather than a quiz.
 * inflateLayout binds the term into the info view and adds a playback remark for its audio when
 * audio is enabled. It also wires the Next and Already-know buttons, and each of them ends the
 * card through notifyAnswer. The easy flag set by an Already-know tap decides whether getAnswer
 * reports EASY or GOOD.
 */
package jp.selsadex.kanjisenpai.question

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.action.PlaybackAction
import jp.selsadex.kanjisenpai.action.PlaybackFactory
import jp.selsadex.kanjisenpai.view.TermInfoView

/**
 * A question to show a new (previously unseen) term.
 */
class NewWordChallenge(studyReview: StudyReview,
                       private val studyList: StudyList?)
    : StudyPrompt(R.string.challengeNew, R.layout.ask_show_new, studyReview) {
    /**
     * This stays false unless the Already-know button is tapped, so finishing with Next yields
     * GOOD.
     */
    private var easy: Boolean = false
    private val nextClickListener = View.OnClickListener {
        // Detaching the listener first turns a second tap on Next into a no-op, so the answer is
        // reported only once from this button.
        it.setOnClickListener(null)
        notifyAnswer()
    }
    /**
     * A short tap answers that the word is known (EASY); a long press passes false to onHintToggled, returning true marks
     * the long press as consumed.
     */
    private val knownClickListener = View.OnClickListener { easy = true; notifyAnswer() }
    private val knownLongClickListener = View.OnLongClickListener { listener!!.onHintToggled(false); true }

    override fun shouldShowHint(): Boolean {
        return false
    }

    override fun getTargetText(): String {
        return ""
    }

    public override fun isInteractive(): Boolean {
        return false
    }

    public override fun getAnswer(): Review.Answer {
        return if (easy) Review.Answer.EASY else Review.Answer.GOOD
    }

    public override fun inflateLayout(activity: Activity, parent: ViewGroup): View {
        val questionLayout = super.inflateLayout(activity, parent) as ViewGroup
        val wordView = questionLayout.findViewById<TermInfoView>(R.id.term_info)
        // bindTerm returns the term's audio file or null. Playback is added only when a file
        // exists and audio is enabled app-wide.
        val audioFile = wordView.bindTerm(term)
        if (audioFile != null && App.audio.isEnabled) {
            addRemark(PlaybackAction(PlaybackFactory.playFile(audioFile, true)))
        }
        wordView.setStudyListOrigin(studyList)
        questionLayout.findViewById<View>(R.id.buttonNext).setOnClickListener(nextClickListener)
        questionLayout.findViewById<View>(R.id.buttonAlreadyKnow).setOnClickListener(knownClickListener)
        questionLayout.findViewById<View>(R.id.buttonAlreadyKnow).setOnLongClickListener(knownLongClickListener)
        return questionLayout
    }
}
