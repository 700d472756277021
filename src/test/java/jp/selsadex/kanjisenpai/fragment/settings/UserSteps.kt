package jp.selsadex.kanjisenpai.fragment.settings

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import jp.selsadex.kanjisenpai.activity.IntroActivity
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What a user does in the tests: start the app from its intro, open screens, answer dialogs. */
object UserSteps {
    fun startApp(): ActivityController<MainActivity> {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        var started: android.content.Intent? = null
        waitUntil { shadowOf(intro).nextStartedActivity?.also { started = it } != null }
        return Robolectric.buildActivity(MainActivity::class.java, started).setup().also { idle() }
    }

    /** Opens the settings from the drawer, then the entry with the key, if one is given. */
    fun openSettings(main: MainActivity, key: String? = null) {
        main.navController.navigate(R.id.mainPreferenceFragment)
        idle()
        key?.let { current<MainPreferenceFragment>(main).findPreference<androidx.preference.Preference>(it)!!.performClick() }
        idle()
    }

    inline fun <reified T : Fragment> current(main: MainActivity): T =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as T

    fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(condition: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("Timed out")
    }
}
