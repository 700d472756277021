/*
 * Checks the main screen's daily card and the statistics screen against known study data.
 * startWithStudyData lets the intro run until it launches the main activity, then saves two study
 * logs and four reviews. openMain starts MainActivity with that intent, and openStatistics reaches
 * the statistics screen through the drawer. Every expected number is derived from those seeds:
 * word counts from the studied lists, chart bars from the logs' durations and answer counts, and
 * due counts from the review dates. The premium charts are checked before and after a SKU is added
 * to the PurchaseCache.
 */
package jp.selsadex.kanjisenpai.fragment

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import java.util.Calendar
import java.util.Date
import jp.selsadex.kanjisenpai.Review
import jp.selsadex.kanjisenpai.StudyLog
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.activity.IntroActivity
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.billing.PurchaseCache
import jp.selsadex.kanjisenpai.db.StudyLogRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    /**
     * One day in milliseconds, used to put due dates either side of now.
     */
    private val day = 86_400_000L

    @Test
    fun dailyInfoCardShowsTodaysNumbers() {
        val main = openMain(startWithStudyData())
        val studying = App.db.studyListTable.getListsByStudying(true).size
        assertEquals("Lists studied: $studying", main.text(R.id.text_study_lists))
        // Today's log holds 150 seconds, which shows as 2 min: 150 / 60 = 2.5, shown as 2.
        assertEquals("Studied today: 2 min", main.text(R.id.text_study_time))
        assertEquals("Daily goal: 10 min", main.text(R.id.text_goal_time))
        // Only the mastered word's "m" review is due, since it fell due yesterday; the others are
        // due tomorrow or skipped.
        assertEquals("Reviews now: 1", main.text(R.id.text_reviews_now))
    }

    @Test
    fun statisticsChartTheWordsLogsAndReviewsWithPremiumChartsHiddenUntilBought() {
        val main = openMain(startWithStudyData())
        openStatistics(main)

        // One less than the studied lists' item count, for the word whose review is in the SKIP
        // phase.
        val total = App.db.studyListTable.getListsByStudying(true).sumOf { it.itemCount } - 1
        val progress = main.findViewById<View>(R.id.studyProgressFragment)
        // Of the counted words, one is mastered and one is learning, leaving total − 2 new.
        assertEquals(listOf("$total", "${total - 2}", "1", "1"),
            listOf(R.id.totalWords, R.id.newWords, R.id.learningWords, R.id.masteredWords).map { progress.text(it) })
        // The mastered share as a whole percent: with total 32, 100 / 32 = 3.125 prints "3".
        assertEquals("%.0f".format(100f / total), progress.text(R.id.masteredWordsPct))
        val slices = progress.findViewById<PieChart>(R.id.graph_progress).data.getDataSetByIndex(0).entries
        assertEquals(listOf("In queue" to total - 2f, "Learning" to 1f, "Mastered" to 1f), slices.map { it.label to it.y })

        val time = main.findViewById<BarChart>(R.id.graph_studytime)
        // One bar per day from two days ago to today: 600 s is 10 minutes, yesterday has no log,
        // and today's 150 s gives 2.
        assertEquals(listOf(10f, 0f, 2f), time.data.getDataSetByIndex(0).entries.map { it.y })
        // The limit line sits at the 10-minute daily goal shown on the card.
        assertEquals(10f, time.axisLeft.limitLines.single().limit)

        // Unpaid: the answers and reviews charts stay empty and hidden behind the premium notice.
        for (id in listOf(R.id.studyLogFragment, R.id.reviewsGraphFragment)) {
            val chart = main.findViewById<View>(id).findViewById<BarChart>(R.id.graph_log)
            assertEquals(View.INVISIBLE, chart.visibility)
            assertNull(chart.data)
            assertEquals(View.VISIBLE, main.findViewById<View>(id).findViewById<View>(R.id.onlyPremium).visibility)
        }

        // The SKU is added for the reopened screen; finally reloads the cached purchases whatever
        // the assertions do.
        PurchaseCache.getInstance().addSkus(listOf("custom_1"))
        try {
            // Going back and reopening the screen builds the charts again with the purchase in
            // place.
            main.onBackPressedDispatcher.onBackPressed()
            openStatistics(main)
            val answers = main.findViewById<View>(R.id.studyLogFragment).findViewById<BarChart>(R.id.graph_log)
            assertEquals(View.VISIBLE, answers.visibility)
            // One stacked entry per day, with the stack in the order easy, good, hard, again: 3,
            // 2, 1, 4 two days ago, zeros yesterday, and 1, 0, 0, 2 today.
            assertEquals(listOf(listOf(3f, 2f, 1f, 4f), listOf(0f, 0f, 0f, 0f), listOf(1f, 0f, 0f, 2f)),
                answers.data.getDataSetByIndex(0).entries.map { it.yVals.toList() })
            val reviews = main.findViewById<View>(R.id.reviewsGraphFragment).findViewById<BarChart>(R.id.graph_log)
            assertEquals(listOf(1f, 2f, 1f), reviews.data.getDataSetByIndex(0).entries.map { it.y })
        } finally {
            PurchaseCache.getInstance().loadCachedPurchases()
        }
    }

    /**
     * First run, then two study logs (two days ago and today) and reviews of three words of a
     * studied list: one mastered (due yesterday and tomorrow), one learning (due tomorrow), one
     * excluded.
     */
    private fun startWithStudyData(): Intent {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        var started: Intent? = null
        // Polls for up to 600 steps of 100 ms until the intro starts the next activity; the first
        // intent found ends the loop, and if none is found the test fails at the return.
        for (i in 0 until 600) {
            idle(100)
            started = shadowOf(intro).nextStartedActivity ?: continue
            break
        }
        val logs = StudyLogRepository()
        // Calendar arithmetic puts the log on the calendar day two before today, written in the
        // log's own date format.
        val twoDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -2) }.time
        logs.saveStudyLog(StudyLog(StudyLog.timestampDateFormat.format(twoDaysAgo))
            .apply { duration = 600; easy = 3; good = 2; hard = 1; again = 4 })
        // This log is given no date and is expected to count as today's, giving the card's 2 min
        // and today's bars.
        logs.saveStudyLog(StudyLog().apply { duration = 150; easy = 1; again = 2 })

        val list = App.db.studyListTable.getListsByStudying(true).first()
        // Destructuring takes the first three terms of the first studied list; a list with fewer
        // than three would throw.
        val (a, b, c) = App.instance.dataBase.studyListDao().getListTerms(list.id).map { it.termid }
        val now = System.currentTimeMillis()
        for ((term, aspect, phase, due) in listOf(Due(a, "m", Review.Phase.REVIEW, Date(now - day)),
                Due(a, "r", Review.Phase.REVIEW, Date(now + day)), Due(b, "m", Review.Phase.LEARNING, Date(now + day)),
                Due(c, "m", Review.Phase.SKIP, Review.SKIP_DATE))) {
            // Apart from the term, aspect, phase and due date, every review is saved with the same
            // fixed values.
            App.db.reviewTable().saveReview(StudyReview(term, aspect, phase, Array(4) { Date(now) }, 0, Array(4) { 0 }, 0, 2.5f, 0, due, null))
        }
        return started ?: throw AssertionError("MainActivity was not started")
    }

    /**
     * One seeded review's values, so the list above can be destructured in the for loop.
     */
    private data class Due(val term: Long, val aspect: String, val phase: Review.Phase, val date: Date)

    private fun openMain(started: Intent) =
        Robolectric.buildActivity(MainActivity::class.java, started).setup().get().also { idle(0) }

    /** The drawer's Statistics item, as a user taps it; the study logs come through LiveData. */
    private fun openStatistics(main: MainActivity) {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.statisticsFragment, 0)
        // Twenty 50 ms steps give the LiveData-fed parts of the screen time to deliver their data.
        repeat(20) { idle(50) }
        assertEquals(R.id.statisticsFragment, main.navController.currentDestination!!.id)
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // A tenth of the time also passes on the real clock, for work that runs off the main
        // looper.
        Thread.sleep(ms / 10)
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
