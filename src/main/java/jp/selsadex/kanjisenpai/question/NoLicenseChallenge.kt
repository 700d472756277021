/*
 * Interrupts study to tell the user that a term has no license, building its own review around
 * that term. The card is neither interactive nor answerable, and it always resolves as EASY. Its
 * layout offers navigation to the list download screen. The Continue button, which ends the card
 * through notifyAnswer, is shown only to premium users; other users see a wait message instead.
 */
package jp.selsadex.kanjisenpai.question

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.Term
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

/**
 * A question to inform the user that a term has no license.
 */
class NoLicenseChallenge(term: Term) : StudyPrompt(R.string.word_has_no_license, R.layout.ask_no_license, StudyReview(term)) {

    override fun getTargetText(): String {
        return studyReview.term!!.word
    }

    override fun isAnswerable(): Boolean {
        return false
    }

    public override fun getDurationSeconds(): Int {
        // Integer division truncates: a base of 10 seconds gives 20 / 3 = 6.
        return super.getDurationSeconds() * 2 / 3
    }

    public override fun getAnswer(): Review.Answer {
        return Review.Answer.EASY
    }

    override fun isInteractive(): Boolean {
        return false
    }

    public override fun inflateLayout(activity: Activity, parent: ViewGroup): View {
        val result = super.inflateLayout(activity, parent) as ViewGroup
        result.findViewById<View>(R.id.download_lists_button)
                .setOnClickListener(DownloadListsClickListener(activity))
        result.findViewById<View>(R.id.continue_studying)
                .setOnClickListener { notifyAnswer() }
        // Continue and the wait message get opposite visibilities from the premium check.
        // INVISIBLE still reserves the hidden view's space in the layout.
        result.findViewById<View>(R.id.continue_studying)
                .visibility = if (App.billingRepository.isPremium()) View.VISIBLE else View.INVISIBLE
        result.findViewById<View>(R.id.wait_message)
                .visibility = if (App.billingRepository.isPremium()) View.INVISIBLE else View.VISIBLE
        return result
    }

    private class DownloadListsClickListener(private val activity: Activity) : View.OnClickListener {
        override fun onClick(v: View) {
            Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.studyListDownloadFragment)
        }
    }
}
