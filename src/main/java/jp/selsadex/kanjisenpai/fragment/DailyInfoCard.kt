/*
 * Shows a daily summary card with the number of lists being studied, the logged study time, the
 * daily goal and the number of pending reviews. One-time view setup happens in onViewCreated: it
 * sets the font, hides both card buttons and makes rootView visible. The figures are read again on
 * every onResume, so changes made while the card was paused appear when it returns. The InfoCard
 * overrides supply the title text, the title color and the layout.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.text.MessageFormat
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.StudyLogRepository

class DailyInfoCard : InfoCard() {
    override fun getTitleRes(): Int {
        return R.string.info_card_title_daily_info
    }

    override fun getTitleBackgroundRes(): Int {
        return R.color.LightSeaGreen
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_dailyinfo
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gives the four figure views the Roboto typeface. Each id must exist in
        // fragment_dailyinfo, because findViewById would return null and the assignment would
        // throw.
        for (id in arrayOf(R.id.text_study_lists, R.id.text_study_time, R.id.text_goal_time, R.id.text_reviews_now)) {
            requireView().findViewById<TextView>(id).typeface = App.typefaceManager.getTypeface("Roboto")
        }
        val button = requireView().findViewById<Button>(R.id.cardButton)
        button.visibility = View.GONE
        val button2 = requireView().findViewById<Button>(R.id.cardButtonSecondary)
        button2.visibility = View.GONE
        rootView.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        val iActiveLists = App.db.studyListTable.getListsByStudying(true).size
        requireView().findViewById<TextView>(R.id.text_study_lists).setText(
            MessageFormat.format(
                requireActivity().getResources().getString(R.string.daily_info_study_lists),
                iActiveLists
            )
        )
        // The icon is looked up in the whole activity's view hierarchy, not only in this card.
        // With zero studying lists it gets the warning background.
        requireActivity().findViewById<View>(R.id.image_study_lists)
            .setBackgroundResource(if (iActiveLists == 0) R.drawable.background_daily_info_warn else R.drawable.background_daily_info)
        val dStudyLogTotals = StudyLogRepository.getTotalsFor(App.instance.dataBase.studyLogDao())
        val studyTime = dStudyLogTotals.duration
        // Integer division by 60 truncates, so a total of 150 displays as 2.
        requireView().findViewById<TextView>(R.id.text_study_time)
            .setText(
                MessageFormat.format(
                    requireActivity().getResources().getString(R.string.daily_info_study_time),
                    studyTime / 60
                )
            )
        // The warning background appears only when the total is exactly 0. A total of 45 shows 0
        // in the text but keeps the normal background.
        requireActivity().findViewById<View>(R.id.image_study_time).setBackgroundResource(
            if (studyTime != 0) R.drawable.background_daily_info else R.drawable.background_daily_info_warn
        )
        // This value is also divided by 60 with truncation, so 90 would display as 1.
        val iDailyGoal = App.dailyTimeGoalMinutes
        requireView().findViewById<TextView>(R.id.text_goal_time)
            .setText(
                MessageFormat.format(
                    requireActivity().getResources().getString(R.string.daily_info_goal_time),
                    iDailyGoal / 60
                )
            )
        // The review count is narrowed with toInt(), and unlike the other figures it has no
        // warning icon.
        val iReviews = App.db.reviewTable().getReviewCount().toInt()
        requireView().findViewById<TextView>(R.id.text_reviews_now)
            .setText(
                MessageFormat.format(
                    requireActivity().getResources().getString(R.string.daily_info_reviews_now),
                    iReviews
                )
            )
    }
}
