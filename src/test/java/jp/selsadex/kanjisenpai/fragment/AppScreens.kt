package jp.selsadex.kanjisenpai.fragment

import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.widget.CursorAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import java.time.Duration
import jp.selsadex.kanjisenpai.ListTerm
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.activity.IntroActivity
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.AppDataBase
import jp.selsadex.kanjisenpai.fragment.settings.MainPreferenceFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app started as a user starts it: IntroActivity imports the bundled lists, then MainActivity. */
fun startMain(): MainActivity {
    // The database is emptied before IntroActivity is built, so its import of the bundled lists
    // starts from nothing.
    freshDatabase()
    // a device has an Android id (Robolectric's has none)
    Settings.Secure.putString(App.instance.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
    var started: android.content.Intent? = null
    // IntroActivity starts MainActivity only once its import is done; the intent is kept so
    // MainActivity is built with the same extras.
    idleUntil { shadowOf(intro).nextStartedActivity?.also { started = it } != null }
    return Robolectric.buildActivity(MainActivity::class.java, started).setup().get().also { idle() }
}

/** The database is one per process: the one of an earlier test in this JVM is closed, this app's opened. */
fun freshDatabase() {
    AppDataBase.closeInstance()
    App.instance.initDatabase()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds (background tasks post their results there). */
fun idleUntil(condition: () -> Boolean) {
    // This allows up to 600 rounds of 100 ms looper time each, about 60 s in all. The 50 ms real
    // sleep gives background threads time to finish, about 30 s before the timeout.
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** Waits for the progress dialog of a LoadListContentTask to close. */
fun waitForTask() = idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }

/**
 * This is the destination on screen. The !! makes the test fail if the nav host shows nothing.
 */
fun MainActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Taps the button of the dialog on top. */
fun answer(button: Int) {
    (latestDialog() as AlertDialog).getButton(button).performClick()
    idle()
}

/** Opens the settings from the drawer, then the entry with the key, if one is given. */
fun openSettings(main: MainActivity, key: String? = null) {
    main.navController.navigate(R.id.mainPreferenceFragment)
    idle()
    // The key must name an existing preference, or the !! fails.
    key?.let { (main.screen() as MainPreferenceFragment).findPreference<Preference>(it)!!.performClick() }
    idle()
}

/** Opens the list's terms from My lists, as a user taps its row; before() runs once the app has started. */
fun openTerms(source: String, before: () -> Unit = {}): StudyListTermFragment {
    val main = startMain()
    before()
    main.navController.navigate(R.id.studyListManageFragment)
    idle()
    val lists = (main.screen() as StudyListManageFragment).listView
    // Rows that are not a StudyList are skipped. first throws if no list has this source.
    val position = (0 until lists.count).first { (lists.getItemAtPosition(it) as? StudyList)?.source == source }
    // A null convertView makes the adapter build a fresh row, which is passed as the tapped view.
    lists.performItemClick(lists.adapter.getView(position, null, lists), position, 0)
    idle()
    // The terms load in the background, and the cursor stays null until they arrive.
    return (main.screen() as StudyListTermFragment).also { f -> idleUntil { (f.listAdapter as CursorAdapter).cursor != null } }
}

/** A list of the user's own, with the words given as (word, reading). */
fun userList(vararg words: Pair<String, String>) = StudyList("Mine", false).apply {
    // "USER_1.ks" is the source that openTerms("USER_1.ks") looks for.
    source = "USER_1.ks"; sku = "USER"; lang = "en"
    App.db.studyListTable.insertList(this)
    for (word in words) {
        // Each (word, reading) must already be a dictionary term, since termDao.get looks it up.
        App.db.studyListTable.saveTerm(ListTerm(id, App.instance.dataBase.termDao.get(word.first, word.second).id, 0, null))
    }
}
