/*
 * Launch-flow tests. The first checks that IntroActivity on a fresh install imports the bundled
 * lists and starts MainActivity. On later launches it must start it once, even after a pause and
 * resume, or only after a confirm dialog when animator durations are off. The second test walks
 * every drawer entry and the overflow settings item through the navigation controller.
 * waitForStart is the shared loop that advances the main looper until the intro hands off.
 */
package jp.selsadex.kanjisenpai.activity

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.AppDataBase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * The database instance outlives a test, so it is closed after each one for the next test's
     * app.
     */
    @After
    fun closeDatabase() = AppDataBase.closeInstance()

    @Test
    fun firstLaunchImportsTheBundledListsAndOpensTheMainScreen() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val started = waitForStart(intro)
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val lists = App.db.studyListTable.allLists
        // The failure message lists every imported source, so a miss shows what was imported
        // instead.
        assertTrue(lists.map { it.source }.toString(), lists.any { it.source == "jlpt_n5_en.ks" && it.isStudying })
        // After the import, looking up 'さ' in the kanji table must find a row.
        assertNotNull(App.db.kanjiDao().findKanji('さ'))

        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.mainFragment, main.navController.currentDestination!!.id)

        // a second launch opens the main screen without importing again
        // left during the splash pause and returned: the main screen opens once
        ShadowDialog.reset()
        // Kept as a controller so the same activity can be paused and resumed one second into the
        // splash.
        val controller = Robolectric.buildActivity(IntroActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        controller.pause().resume()
        val again = controller.get()
        assertEquals(MainActivity::class.java.name, waitForStart(again).component!!.className)
        // No progress dialog among those shown since the reset is how the skipped import is
        // observed.
        assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog })
        // Five more seconds of clock time after the first hand-off; a second start here would mean
        // the pause and resume queued another one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertNull(shadowOf(again).nextStartedActivity)

        // with animations off the splash asks first, and opens the main screen on "continue"
        Settings.Global.putFloat(again.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val noAnimations = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Long enough for the splash delay to pass; with nothing started and the activity not
        // finishing, it is waiting on its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertNull(shadowOf(noAnimations).nextStartedActivity)
        assertFalse(noAnimations.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(MainActivity::class.java.name, waitForStart(noAnimations).component!!.className)
    }

    @Test
    fun theDrawerReachesEveryScreenAndTheOverflowOpensTheSettings() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Items are walked from the last down. Before each pick the drawer is opened without
        // animation, so no looper time is needed. The destination reached must carry the same id
        // as the menu item.
        for (i in menu.size() - 1 downTo 0) {
            drawer.openDrawer(GravityCompat.START, false)
            menu.performIdentifierAction(menu.getItem(i).itemId, 0)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(menu.getItem(i).itemId, main.navController.currentDestination!!.id)
        }
        // clickMenuItem returns true only when the options menu handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.mainPreferenceFragment, main.navController.currentDestination!!.id)
    }

    /**
     * Up to 600 rounds of 100 ms looper time, about a minute of clock time, each followed by a 10
     * ms real sleep. Returns the first intent the intro started, or fails the test.
     */
    private fun waitForStart(intro: IntroActivity): android.content.Intent {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(intro).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("MainActivity was not started")
    }
}
