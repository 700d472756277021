package jp.selsadex.kanjisenpai.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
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
    /** The words typed into the terms screen's "add words" dialog, looked up on the dictionary server. */
    private fun MainActivity.search(list: StudyList, words: String): ListView {
        navController.navigate(R.id.searchTermsFragment,
            SearchTermsFragment.createArguments(list.id, words))
        idle()
        val results = (screen() as SearchTermsFragment).listView
        idleUntil { results.count > 0 }
        return results
    }

    private fun ListView.entry(search: String): View = (0 until count).map { adapter.getView(it, null, this) }
        .first { it.findViewById<TextView>(R.id.search).text == search }

    /** The list's words, each with its study flags. */
    private fun words(list: StudyList) = App.instance.dataBase.studyListDao().getListTerms(list.id)
        .associate { App.db.termRepository.getTermById(it.termid).word to it.extra }

    @Test
    fun wordsAreFoundOnTheDictionaryServerAndAddedUpToTheFreeLimit() {
        DictionaryServer.start()
        val main = startMain()
        val list = StudyList("Mine", false).apply { source = "USER_1.ks"; sku = "USER"; lang = "en" }
        App.db.studyListTable.insertList(list)

        val results = main.search(list, "猫\n犬 はし\nxyzzy, 本")
        assertEquals(5, results.count)
        assertEquals(View.VISIBLE, results.entry("xyzzy").findViewById<View>(R.id.not_found).visibility)
        val chopsticks = results.entry("はし")
        assertEquals(View.GONE, chopsticks.findViewById<View>(R.id.not_found).visibility)
        assertEquals(2, chopsticks.findViewById<ViewGroup>(R.id.found_terms).childCount)
        // the user leaves out the dog, studies the cat in kana only and the book in both meanings
        results.entry("犬").findViewById<CheckBox>(R.id.selected).performClick()
        results.entry("猫").findViewById<CheckBox>(R.id.onlyKana).performClick()
        results.entry("本").findViewById<ViewGroup>(R.id.meaning_select_layout).getChildAt(1).performClick()
        shadowOf(main).clickMenuItem(R.id.menu_list_addwords)
        idle()
        assertEquals(mapOf("猫" to "uk", "橋" to "", "箸" to "", "本" to "d0,1"), words(list))
        assertEquals("cat", App.db.kanjiDao().findKanji('猫')!!.meaning)
        assertEquals(R.id.mainFragment, main.navController.currentDestination!!.id)

        // a free user's fifth word is added, the sixth refused with the premium dialog
        main.search(list, "花、雨、車")
        shadowOf(main).clickMenuItem(R.id.menu_list_addwords)
        idle()
        assertEquals(setOf("猫", "橋", "箸", "本", "花"), words(list).keys)
        assertEquals(main.getString(R.string.error_terms_limit_free, 5),
            latestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
