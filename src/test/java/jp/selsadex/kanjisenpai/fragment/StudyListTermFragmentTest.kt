/*
 * Checks the term list of a study list as the screen shows it: its rows and totals, the speech and
 * recording played from a row, the study switch, the filter, and removal from a user list. Each
 * test opens the list through `openTerms`, then drives the `ListView` and checks the result
 * against `App`'s database. After each asynchronous step, `idleUntil` waits until the expected row
 * count or state has arrived.
 */
package jp.selsadex.kanjisenpai.fragment

import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import java.util.Locale
import androidx.appcompat.widget.SwitchCompat
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.TermRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class StudyListTermFragmentTest {
    /**
     * Builds a fresh row view for each adapter position from 1 to `count - 1` and returns the
     * first whose term text equals `word`; position 0 is never searched. If no row matches,
     * `first` throws `NoSuchElementException`.
     */
    private fun ListView.row(word: String): View = (1 until count).map { adapter.getView(it, null, this) }
        .first { it.findViewById<TextView>(R.id.term).text == word }

    @Test
    fun aListsTermsAreShownFilteredExcludedAndIncludedAgain() {
        // Gives every media the player opens a 100 ms length and no preparation delay, so the term
        // recording can be played under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val fragment = openTerms("jlpt_n5_en.ks")
        val list = fragment.listView
        // The list holds one row more than the 33 words the total shows, since position 0 is not a
        // term row.
        assertEquals(34, list.count)
        assertEquals("33", fragment.requireActivity().findViewById<TextView>(R.id.totalWords).text)

        val mountain = list.row("山")
        val term = App.instance.dataBase.termDao.get("山", "やま")
        assertEquals("やま", mountain.findViewById<TextView>(R.id.reading).text)
        assertEquals("mountain", mountain.findViewById<TextView>(R.id.meaning).text.toString())
        assertEquals(1, mountain.findViewById<ViewGroup>(R.id.extended_info).childCount)
        // its example sentence is spoken, its recording played (and still there for the next time)
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN)
        mountain.findViewById<View>(R.id.play_sentence_jp).performClick()
        assertEquals("山に登ります。", shadowOf(App.audio.tts.tts as TextToSpeech).lastSpokenText)
        assertEquals(Locale.JAPAN, shadowOf(App.audio.tts.tts as TextToSpeech).currentLanguage)
        // `idleUntil { true }` runs the queued work once after each click, so the second click
        // finds what the first one left behind.
        repeat(2) {
            mountain.findViewById<View>(R.id.play_term).performClick()
            idleUntil { true }
        }
        assertTrue(TermRepository.getMediaFile(term) != null)

        mountain.findViewById<SwitchCompat>(R.id.study_switch).performClick()
        assertTrue(App.db.reviewTable().isExcluded(term))
        // The row is built again rather than reusing `mountain`, so that its switch reflects the
        // state left by the first toggle.
        list.row("山").findViewById<SwitchCompat>(R.id.study_switch).performClick()
        assertFalse(App.db.reviewTable().isExcluded(term))

        fragment.filterTerms("river")
        // The filter applies asynchronously: 2 rows means position 0 plus the one match.
        idleUntil { list.count == 2 }
        assertEquals("川", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.term).text)
    }

    @Test
    fun aTermIsRemovedFromAUserList() {
        // The user list holds two terms, so the list view has 3 rows.
        val fragment = openTerms("USER_1.ks") { userList("山" to "やま", "川" to "かわ") }
        val list = fragment.listView
        assertEquals(3, list.count)
        list.row("山").performLongClick()
        // Runs the popup menu's remove action directly, as a tap on that item would.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.remove_term, 0)
        idleUntil { list.count == 2 }
        assertEquals("川", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.term).text)
        // The removal reaches the database as well as the view: the list's item count falls from 2
        // to 1.
        assertEquals(1, App.db.studyListTable.getListBySource("USER_1.ks")!!.itemCount)
    }
}
