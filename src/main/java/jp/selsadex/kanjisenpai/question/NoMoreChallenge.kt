/*
 * Fills the study screen when nothing is due. It offers a button to the list management screen and
 * a Continue button. Every instance shares one placeholder review, since there is no real term to
 * show. Continue turns off the question factory's cache before ending the card through
 * notifyAnswer, and the card is neither interactive nor answerable.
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

/**
 * Empty question for when no more terms are due for review.
 * Lets the user manage lists or continue studying.
 */
class NoMoreChallenge(private val questionFactory: QuestionFactory) : StudyPrompt(
    R.string.ask_no_more, R.layout.ask_no_more, placeholderReview) {

    override fun getTargetText(): String {
        return ""
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun isAnswerable(): Boolean {
        return false
    }

    public override fun getAnswer(): Review.Answer {
        return Review.Answer.EASY
    }

    public override fun inflateLayout(activity: Activity, parent: ViewGroup): View {
        val result = super.inflateLayout(activity, parent) as ViewGroup
        result.findViewById<View>(R.id.manage_lists_button)
                .setOnClickListener(ManageListsClickListener(activity))
        result.findViewById<View>(R.id.continue_studying)
                .setOnClickListener {
                    // The cache is switched off before notifyAnswer, so whatever runs in response
                    // to the answer already sees it disabled.
                    questionFactory.setCacheEnabled(false)
                    notifyAnswer()
                }
        return result
    }

    private class ManageListsClickListener(private val activity: Activity) : View.OnClickListener {
        override fun onClick(v: View) {
            Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.studyListManageFragment)
        }
    }

    companion object {
        /**
         * This is built once in the companion with zero ids and empty arrays, because the
         * StudyPrompt constructor needs a review even when there is no term.
         */
        private val placeholderTerm = Term(0, 0, "", "", arrayOf(), arrayOf(), false)
        private val placeholderReview = StudyReview(placeholderTerm)
    }
}
