package jp.selsadex.kanjisenpai.fragment

import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import androidx.fragment.app.Fragment
import jp.selsadex.kanjisenpai.activity.IntroActivity
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.AppDataBase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The app started as a user starts it: IntroActivity imports the bundled lists, then MainActivity. */
fun startMain(): MainActivity {
    // the database is one per process: the one of an earlier test in this JVM is closed first
    AppDataBase.closeInstance()
    App.instance.initDatabase()
    // a device has an Android id (Robolectric's has none)
    Settings.Secure.putString(App.instance.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
    var started: android.content.Intent? = null
    idleUntil { shadowOf(intro).nextStartedActivity?.also { started = it } != null }
    return Robolectric.buildActivity(MainActivity::class.java, started).setup().get().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds (background tasks post their results there). */
fun idleUntil(condition: () -> Boolean) {
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Waits for the progress dialog of a LoadListContentTask to close. */
fun waitForTask() = idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }

fun MainActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
