/*
 * Checks the two outgoing links of the main settings screen. The support entry must start an
 * `ACTION_SEND_MULTIPLE` mail that carries log files through the app's file provider. The news
 * entry must open the page named by `R.string.app_news`. Each started intent is taken from the
 * activity's shadow in the order the activities were started.
 */
package jp.selsadex.kanjisenpai.fragment.settings

import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.fragment.openSettings
import jp.selsadex.kanjisenpai.fragment.screen
import jp.selsadex.kanjisenpai.fragment.startMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainPreferenceFragmentTest {
    @After
    fun closeDatabase() = App.instance.clearDatabaseCache()

    @Test
    fun supportMailCarriesTheNewestLogsAndNewsOpensItsPage() {
        val main = startMain()
        openSettings(main)
        val settings = (main.screen() as MainPreferenceFragment)

        settings.findPreference<Preference>("pref_support")!!.performClick()
        // `nextStartedActivity` removes the intent it returns, so the check at the end of the test
        // sees only the intent started by the news click.
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        assertEquals("support@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val logs = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // At least one log is attached, and each log is a content URI of the app's file provider
        // whose path starts with `/logs/log-`.
        assertTrue(logs.isNotEmpty() && logs.all { it.authority == "jp.selsadex.kanjisenpai.fileprovider" && it.path!!.startsWith("/logs/log-") })

        settings.findPreference<Preference>("pref_twitter")!!.performClick()
        assertEquals(Uri.parse(main.getString(R.string.app_news)), shadowOf(main).nextStartedActivity.data)
    }
}
