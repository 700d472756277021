/*
 * Drives the review list screen under Robolectric. A word with two reviews is seeded, the screen
 * is opened through the navigation drawer, one row is swiped away and the snackbar's action puts
 * it back. After each step the database is read through the review DAO and compared by the
 * reviews' aspects, while the recycler's child count shows when the screen has caught up.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.util.Date
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.schedule.PurgeReviewsTest.Companion.list
import jp.selsadex.kanjisenpai.schedule.PurgeReviewsTest.Companion.review
import jp.selsadex.kanjisenpai.schedule.PurgeReviewsTest.Companion.term
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewListFragmentTest {
    /**
     * Runs before each test, ahead of the seeding in the test body.
     */
    @Before
    fun openFreshDatabase() = freshDatabase()

    @Test
    fun aSwipedReviewIsDeletedAndUndoPutsItBack() {
        val word = term("本", "ほん")
        list("a.ks", true, word)
        review(word, "m", Date())
        // The second review falls due a day later (86,400,000 ms), yet both rows are expected in
        // the list, so the list shows more than the reviews due now.
        review(word, "r", Date(System.currentTimeMillis() + 86_400_000))
        // A local function, so each call reads the database afresh; comparing sets ignores the
        // order the DAO returns rows in.
        fun aspects() = App.instance.dataBase.studyReviewDao().getReviewsForTerm(word.id).map { it.aspect }.toSet()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.reviewListFragment, 0)
        // Navigation and loading finish later, so the test waits for both rows; the ?. covers the
        // moment before the fragment's view exists.
        idleUntil { main.findViewById<RecyclerView>(R.id.reviews_recycler)?.childCount == 2 }
        val recycler = main.findViewById<RecyclerView>(R.id.reviews_recycler)
        val first = recycler.getChildAt(0)
        assertEquals(listOf("本", "ほん"), listOf(R.id.term, R.id.reading).map { first.findViewById<TextView>(it).text.toString() })

        // swiped to the side
        val y = first.top + first.height / 2f
        // Twelve events 10 ms apart: DOWN at x = 5, ten MOVEs, then UP at x = 5 + 11 × width / 10,
        // past the right edge, so the gesture is a full sideways swipe.
        val t = SystemClock.uptimeMillis()
        for (i in 0..11) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 11) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 5f + i * recycler.width / 10f, y, 0))
        }
        idleUntil { recycler.childCount == 1 }
        // Only "r" is left, so the first row held the "m" review.
        assertEquals(setOf("r"), aspects())
        // The snackbar's action writes the deleted review back.
        main.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idleUntil { recycler.childCount == 2 }
        assertEquals(setOf("m", "r"), aspects())
    }
}
