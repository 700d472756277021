/*
 * Exercises the screen that turns typed or imported words into dictionary lookups and adds the
 * chosen terms to a user's study list. Words go in through the add-terms dialog, and its positive
 * button runs the search. The results appear in SearchTermsFragment's ListView, one entry per
 * typed word, and the menu's add-words item writes the selected terms to the list. The stored
 * terms are read back through the DAO and the term repository, each word mapped to its flags. The
 * first test looks words up on the DictionaryServer stub, and the second reads text files from
 * external storage.
 */
package jp.selsadex.kanjisenpai.fragment

import android.Manifest
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.stubs.DictionaryServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTermsFragmentTest {
    /** The terms screen's "add words" dialog. */
    private fun MainActivity.addWordsDialog() = shadowOf(this).clickMenuItem(R.id.add_terms).let { latestDialog() }

    /** Types the words into the dialog and looks them up on the dictionary server. */
    private fun MainActivity.search(words: String): ListView {
        val dialog = addWordsDialog()
        dialog.findViewById<EditText>(R.id.words).setText(words)
        dialog.findViewById<View>(android.R.id.button1).performClick()
        idle()
        val results = (screen() as SearchTermsFragment).listView
        // The results are filled in after the lookup returns, so the test waits for at least one
        // entry.
        idleUntil { results.count > 0 }
        return results
    }

    /**
     * Builds every row through the adapter rather than reading visible children, so rows off
     * screen are found too; first throws NoSuchElementException if no row shows that search text.
     */
    private fun ListView.entry(search: String): View = (0 until count).map { adapter.getView(it, null, this) }
        .first { it.findViewById<TextView>(R.id.search).text == search }

    /** The list's words, each with its study flags. */
    private fun words(list: StudyList) = App.instance.dataBase.studyListDao().getListTerms(list.id)
        .associate { App.db.termRepository.getTermById(it.termid).word to it.extra }

    @Test
    fun wordsTypedAreFoundOnTheDictionaryServerAndAddedUpToTheFreeLimit() {
        DictionaryServer.start()
        lateinit var list: StudyList
        val main = openTerms("USER_1.ks") { list = userList() }.requireActivity() as MainActivity

        // Line breaks, a space and a comma split the input into five words (猫, 犬, はし, xyzzy, 本),
        // one result entry each.
        val results = main.search("猫\n犬 はし\nxyzzy, 本")
        assertEquals(5, results.count)
        // A word the dictionary lacks still gets an entry, with its not-found marker shown.
        assertEquals(View.VISIBLE, results.entry("xyzzy").findViewById<View>(R.id.not_found).visibility)
        val chopsticks = results.entry("はし")
        assertEquals(View.GONE, chopsticks.findViewById<View>(R.id.not_found).visibility)
        // はし matches two terms, and both are added below as 橋 and 箸.
        assertEquals(2, chopsticks.findViewById<ViewGroup>(R.id.found_terms).childCount)
        // the user leaves out the dog, studies the cat in kana only and the book in both meanings
        results.entry("犬").findViewById<CheckBox>(R.id.selected).performClick()
        results.entry("猫").findViewById<CheckBox>(R.id.onlyKana).performClick()
        results.entry("本").findViewById<ViewGroup>(R.id.meaning_select_layout).getChildAt(1).performClick()
        shadowOf(main).clickMenuItem(R.id.menu_list_addwords)
        idle()
        // 猫 carries "uk" from its kana-only box and 本 carries "d0,1" after its second meaning is
        // clicked; the two はし terms carry empty flags, and the unticked 犬 is absent.
        assertEquals(mapOf("猫" to "uk", "橋" to "", "箸" to "", "本" to "d0,1"), words(list))
        // Adding the words also stored the kanji data for 猫.
        assertEquals("cat", App.db.kanjiDao().findKanji('猫')!!.meaning)
        // After adding, the app moves to the list's term screen.
        assertEquals(R.id.studyListTermFragment, main.navController.currentDestination!!.id)

        // a free user's fifth word is added, the sixth refused with the premium dialog
        main.search("花、雨、車")
        shadowOf(main).clickMenuItem(R.id.menu_list_addwords)
        idle()
        // With four words stored, only 花 fits under the limit of five; 雨 and 車 are left out.
        assertEquals(setOf("猫", "橋", "箸", "本", "花"), words(list).keys)
        // The refusal dialog shows the free-limit string formatted with 5.
        assertEquals(main.getString(R.string.error_terms_limit_free, 5),
            latestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun wordsAreImportedFromAFileOfAtMost2Kb() {
        val main = openTerms("USER_1.ks") { userList() }.requireActivity() as MainActivity
        // Granted before the import so the app may use external storage.
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dir = Environment.getExternalStorageDirectory()
        File(dir, "few.txt").writeText("猫\n犬\n")
        // In UTF-8, 猫 takes three bytes, so 700 lines of "猫\n" make 700 × 4 = 2800 bytes, over 2
        // KB (2048), while few.txt is 8 bytes.
        File(dir, "many.txt").writeText("猫\n".repeat(700))
        val dialog = main.addWordsDialog()
        // The file picker opens as a second dialog, so latestDialog() is the picker here while
        // dialog still holds the add-words one.
        fun import(name: String) {
            dialog.findViewById<View>(R.id.import_file).performClick()
            idle()
            val files = latestDialog().findViewById<ListView>(R.id.listView)
            files.performItemClick(null, (0 until files.count).first { files.getItemAtPosition(it) == name }, 0)
            idle()
        }
        import("few.txt")
        // The file's text fills the words field as it is.
        assertEquals("猫\n犬\n", dialog.findViewById<EditText>(R.id.words).text.toString())
        import("many.txt")
        // The message is the general import error followed by the too-long reason formatted with
        // 2.
        assertEquals(main.getString(R.string.error_importing) + main.getString(R.string.import_error_file_too_long, 2),
            latestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // A refused file leaves the text imported before it untouched.
        assertEquals("猫\n犬\n", dialog.findViewById<EditText>(R.id.words).text.toString())
    }
}
