/*
 * Base for option questions whose prompt is an audio button instead of text. createPromptView
 * inflates the button, stores the activity and adds remarks: an alert sound when the preference
 * allows it, then the term's media file if it has one. showTerm later writes the prompt string
 * through that stored activity, so createPromptView must run first. Hints do nothing here.
 */
package jp.selsadex.kanjisenpai.question

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.action.PlaybackAction
import jp.selsadex.kanjisenpai.action.PlaybackFactory
import jp.selsadex.kanjisenpai.db.TermRepository

/**
 * Option question whose prompt is a button that plays the term's audio.
 */
abstract class PromptChallenge(
    @StringRes promptResId: Int,
    studyReview: StudyReview
) : OptionQuestion(promptResId, studyReview) {

    override fun showTerm() {
        activity!!.findViewById<TextView>(R.id.questionPrompt)
            .setText(activity!!.resources.getString(promptResId))
    }

    override fun createPromptView(activity: Activity, parent: ViewGroup): View {
        this.activity = activity
        val imageButton = activity.layoutInflater.inflate(R.layout.prompt_button, parent, false) as ImageButton
        imageButton.setOnClickListener {
            // A tap replays the media file, and for terms without one the button does nothing.
            TermRepository.getMediaFile(term)?.let { App.audio.play(it, true) }
        }
        if (isSoundEnabled) {
            addRemark(PlaybackAction(PlaybackFactory.playResource(R.raw.alert)))
        }
        TermRepository.getMediaFile(term)?.let {
            addRemark(PlaybackAction(PlaybackFactory.playFile(it, true)))
        }
        return imageButton
    }

    override fun showHint() {
        /* no-op */
    }

    companion object {

        val isSoundEnabled: Boolean
            get() = App.defaultPreferences.getBoolean("soundWhenAudioAspect", true)
    }
}
