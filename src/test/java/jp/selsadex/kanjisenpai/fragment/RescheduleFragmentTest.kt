/*
 * Walks the reschedule form from the too-many-reviews card to its end. Five days of study history
 * and 250 overdue reviews are seeded. The test checks the form's defaults, the values derived from
 * the history, and the view model's parameters after editing. Once the form is left, the reviews
 * are checked against per-day, per-phase quotas, with their old dates kept as saved next dates.
 */
package jp.selsadex.kanjisenpai.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.StudyLogRepository
import jp.selsadex.kanjisenpai.schedule.PurgeReviewsTest.Companion.list
import jp.selsadex.kanjisenpai.schedule.PurgeReviewsTest.Companion.review
import jp.selsadex.kanjisenpai.schedule.PurgeReviewsTest.Companion.term
import jp.selsadex.kanjisenpai.schedule.addDays
import jp.selsadex.kanjisenpai.schedule.setHourMinuteSecond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RescheduleFragmentTest {
    @Before
    fun openFreshDatabase() = freshDatabase()

    @Test
    fun rescheduleSpreadsOverdueReviewsWithinTheDailyQuotasAndKeepsTheirOldDates() {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Each past day logs 10 new, 10 learning and 30 review cards. Its answers are 5 again, 5
        // hard, 30 good and 10 easy out of 50. That gives the answer distribution asserted below:
        // 5/50 = .1, 30/50 = .6, 10/50 = .2.
        for (day in 1..5) StudyLogRepository().saveStudyLog(StudyLog(format.format(addDays(Date(), -day))).apply {
            duration = 600; newCount = 10; learning = 10; review = 30; again = 5; hard = 5; good = 30; easy = 10
        })
        // Today's date at hour 3; the overdue dates below count back from it, and the query counts
        // forward from it.
        val today = setHourMinuteSecond(Date(), 3)
        val terms = (0 until 250).map { term("語$it", "ご$it") }
        list("a.ks", true, *terms.toTypedArray())
        // The first 50 reviews are new, the next 50 learning and the last 150 review. i % 10
        // spreads their due dates over the ten days before today.
        val overdue = terms.mapIndexed { i, t ->
            val phase = if (i < 50) Review.Phase.NEW else if (i < 100) Review.Phase.LEARNING else Review.Phase.REVIEW
            review(t, "m", addDays(today, -1 - i % 10), phase)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = main.findViewById<View>(R.id.tooManyReviewsCard)
        // The card appears once the 250 overdue reviews are counted.
        idleUntil { card.isShown }
        card.findViewById<Button>(R.id.cardButton).performClick()

        fun input(layout: Int) = main.findViewById<TextInputLayout>(layout).editText!!
        idleUntil { main.findViewById<View>(R.id.reviews_per_session_layout) != null && input(R.id.reviews_per_session_layout).text.isNotEmpty() }
        // The form opens with 30 per session and new, learning and review shares of 20, 20 and 60.
        assertEquals("30", input(R.id.reviews_per_session_layout).text.toString())
        assertEquals(listOf("20", "20", "60"), listOf(R.id.distribution_new_layout, R.id.distribution_learning_layout,
            R.id.distribution_review_layout).map { input(it).text.toString() })
        // five days of history instead of 30: 250 reviews a day on average
        input(R.id.history_days_layout).setText("5")
        main.findViewById<Button>(R.id.save_button).performClick()
        // Saving recomputes from five days of 10 + 10 + 30 = 50 cards each, an average of 50 a
        // day, the value the session size becomes.
        idleUntil { input(R.id.reviews_per_session_layout).text.toString() == "50" }
        input(R.id.reviews_per_session_layout).setText("40")
        input(R.id.distribution_review_layout).setText("50")
        // The form is the nav host's first child fragment; its view model holds the parameters the
        // edits fill in.
        val form = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments[0]
        val params = ViewModelProvider(form).get(RescheduleViewModel::class.java).rescheduleParams
        // The typed 20, 20 and 50 read back as fractions, not yet normalized.
        assertEquals(listOf(.2f, .2f, .5f), params.phaseDistribution.toList())
        assertEquals(listOf(.1f, .1f, .6f, .2f), params.answerDistribution.toList())
        main.findViewById<Button>(R.id.cancel_button).performClick()
        idleUntil { main.navController.currentDestination!!.id == R.id.mainFragment }
        idleUntil { !card.isShown }

        // 40 a day at 20%, 20% and 50% (53% once normalized): 10 new, 9 learning and 21 review
        val quotas = intArrayOf(10, 9, 21)
        // Every seeded review now has a date from today on, before the skip date.
        val rescheduled = App.instance.dataBase.studyReviewDao().getReviewsBetween(today, Review.SKIP_DATE)
        assertEquals(250, rescheduled.size)
        val byDay = rescheduled.groupBy { format.format(Date(it.nextDate)) to it.phase }
        // The phase is the index into quotas, and no day holds more reviews of a phase than its
        // quota.
        for ((key, reviews) in byDay) assertTrue("$key: ${reviews.size}", reviews.size <= quotas[key.second])
        // the 50 new cards fill the next five days, from today
        assertEquals(List(5) { 10 }, (0..4).map { byDay[format.format(addDays(today, it)) to 0]?.size })
        // Each review's date from before rescheduling is kept in savedNextDate.
        for (r in overdue) assertEquals(r.nextDate, App.instance.dataBase.studyReviewDao().getReviewsForTerm(r.termid)[0].savedNextDate)
    }
}
