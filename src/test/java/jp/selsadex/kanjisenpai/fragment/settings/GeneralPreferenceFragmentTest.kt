/*
 * Checks the general settings screen: the font choices, and the range checks on the daily goal and
 * the brush size. Values are entered through each preference's own dialog by `enter`. The test
 * then reads back the summary, `App.dailyTimeGoalMinutes` and the stored shared preference, to see
 * which values were kept.
 */
package jp.selsadex.kanjisenpai.fragment.settings

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.fragment.idle
import jp.selsadex.kanjisenpai.fragment.openSettings
import jp.selsadex.kanjisenpai.fragment.screen
import jp.selsadex.kanjisenpai.fragment.startMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GeneralPreferenceFragmentTest {
    private lateinit var main: MainActivity

    @After
    fun closeDatabase() = App.instance.clearDatabaseCache()

    @Test
    fun dailyGoalAndBrushSizeOutsideTheirRangesAreRefused() {
        main = startMain()
        openSettings(main, "pref_general")
        val general = (main.screen() as GeneralPreferenceFragment)
        assertTrue(general.findPreference<ListPreference>("font")!!.entries.contains("Roboto"))

        val goal = general.findPreference<EditTextPreference>("dailyTimeGoal")!!
        assertEquals("10", goal.summary)
        // Each refused value leaves the goal as it was: 4 and 181 fall outside the accepted
        // values, and "ten" is not a number.
        for (refused in listOf("4", "181", "ten")) enter(goal, refused)
        // `dailyTimeGoalMinutes` holds the goal times 60, so a goal of 10 reads 600.
        assertEquals(10 * 60, App.dailyTimeGoalMinutes)
        enter(goal, "180")
        assertEquals("180", goal.summary)
        assertEquals(180 * 60, App.dailyTimeGoalMinutes)

        val brush = general.findPreference<EditTextPreference>("prefBrushSize")!!
        enter(brush, "21")
        enter(brush, "0")
        // Both 21 and 0 are refused, so the stored size keeps its value of "45".
        assertEquals("45", App.defaultPreferences.getString("prefBrushSize", ""))
        enter(brush, "20")
        assertEquals("20", App.defaultPreferences.getString("prefBrushSize", ""))
    }

    /** Types the text into the preference's dialog and presses OK. */
    private fun enter(preference: EditTextPreference, text: String) {
        preference.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        // Presses OK through the dialog's own button, so the preference's check on the new value
        // runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
}
