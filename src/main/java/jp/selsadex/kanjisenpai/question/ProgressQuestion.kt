/*
 * Shows a progress screen that cannot be answered: a glyph and a sound chosen by progress
 * thresholds, and a goal percentage. It carries no real term, so it is built on a placeholder
 * review. Its Next button reports the fixed EASY answer through notifyAnswer.
 */
package jp.selsadex.kanjisenpai.question

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

class ProgressQuestion(private val progress: Float) :
    StudyPrompt(R.string.progress_show, R.layout.ask_progress, EMPTY_REVIEW) {

    override fun getTargetText(): String {
        return ""
    }

    override fun getAnswer(): Review.Answer {
        return Review.Answer.EASY
    }

    override fun isAnswerable(): Boolean {
        return false
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun inflateLayout(activity: Activity, parent: ViewGroup): View {
        val promptView = super.inflateLayout(activity, parent) as ViewGroup
        promptView.findViewById<View>(R.id.buttonNext).setOnClickListener(nextListener)
        val ruleCharacter = promptView.findViewById<TextView>(R.id.progress_char)
        ruleCharacter.text = progressGlyph
        ruleCharacter.typeface = App.typefaceManager.getTypeface("Glyphs")
        // Only complete progress (1 or more) gets the vibrate animation.
        if (progress >= 1f) {
            ruleCharacter.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.vibrate))
        }
        val progressText = promptView.findViewById<TextView>(R.id.progress_text)
        // Truncates to a whole percent, so 0.876 shows as 87.
        val goal = String.format(activity.getString(R.string.progress_goal), (100 * progress).toInt())
        progressText.text = goal
        // Plays the success sound first, then the sound for the current threshold.
        if (App.audio.isEnabled) {
            App.audio.play(R.raw.success)
            App.audio.play(animationRes)
        }
        return promptView
    }

    /**
     * Thresholds are checked from the top, so 0.8 maps to the 75 sound and 0.4 to the 25 sound.
     * Every value under 0.5 shares the lowest tier.
     */
    private val animationRes: Int
        get() = if (progress >= 1f) {
            R.raw.progress_100
        } else if (progress >= 0.75) {
            R.raw.progress_75
        } else if (progress >= 0.5) {
            R.raw.progress_50
        } else {
            R.raw.progress_25
        }

    /**
     * Uses the same thresholds as animationRes, so the glyph and the sound always come from the
     * same tier.
     */
    private val progressGlyph: String
        get() = if (progress >= 1f) {
            "\uf38e"
        } else if (progress >= 0.75) {
            "\uf664"
        } else if (progress >= 0.5) {
            "\uf662"
        } else {
            "\uf660"
        }

    private val nextListener = View.OnClickListener { notifyAnswer() }

    companion object {

        /**
         * Placeholder term made of zeros and empty strings. It exists only to build the review
         * that the superclass constructor needs.
         */
        private val EMPTY_TERM = Term(0, 0, "", "", arrayOf(), arrayOf(), false)
        private val EMPTY_REVIEW = StudyReview(EMPTY_TERM)
    }
}
