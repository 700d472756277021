/*
 * Shows a warning card that offers rescheduling once the review count reaches 200, unless it has
 * been dismissed. Visibility is checked on every resume and again after the reschedule flow
 * finishes.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.schedule.navigateToReschedule

class TooManyReviewsCard : InfoCard() {

    companion object {

        /**
         * Shared by all instances for the life of the process, so dismissing one card hides every
         * TooManyReviewsCard.
         */
        private var mDismissed = false

        fun refresh(fragment: TooManyReviewsCard) {
            fragment.updateVisibility()
        }

        fun setDismissed(value: Boolean) {
            mDismissed = value
        }

    }

    private fun updateVisibility() {

        val reviewCount = App.db.reviewTable().getReviewCount()
        // The card appears at 200 or more reviews; 199 keeps it hidden.
        this.rootView.visibility =
            if (mDismissed || reviewCount < 200) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()

        updateVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Set onclick listeners for the info card

        setPrimaryButton(R.string.reschedule_reviews) {
            // The completion callback re-reads the count, so the card hides itself once
            // rescheduling leaves fewer than 200 reviews.
            navigateToReschedule(requireActivity()) {
                refresh(this)
            }
        }

        setSecondaryButton(R.string.dismiss) {
            this.rootView.visibility = View.GONE
            // The flag stops onResume from showing the card again.
            setDismissed(true)

        }

        val text = view.findViewById<TextView>(R.id.warning)

        text.setText(R.string.too_many_reviews_text)
    }

    override fun getTitleRes(): Int {
        return R.string.info_card_title_many_reviews
    }

    override fun getTitleBackgroundRes(): Int {
        return R.color.Turquoise
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_card_warning
    }

    override fun onDestroyView() {

        super.onDestroyView()

    }
}
