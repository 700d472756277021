/*
 * Walks the list catalog against the ListServer stub. The main screen's updated-lists card opens
 * StudyListDownloadFragment, a tap on a free list installs it, and a tap on a premium list
 * installs nothing. A list marked older than the catalog's is then counted and fetched again by
 * Update all. Each list is found in the catalog by its source name and read back from the study
 * list table.
 */
package jp.selsadex.kanjisenpai.fragment

import android.view.View
import android.widget.ListView
import android.widget.TextView
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.stubs.ListServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyListDownloadFragmentTest {
    /**
     * Builds the row through the adapter and clicks it, so rows off screen work too; first throws
     * if no catalog entry has that source.
     */
    private fun ListView.tap(source: String) {
        val position = (0 until count).first { (getItemAtPosition(it) as? StudyList)?.source == source }
        performItemClick(adapter.getView(position, null, this), position, 0)
    }

    @Test
    fun theUpdatedListsCardLeadsToTheCatalogWhereAFreeListDownloads() {
        ListServer.start()
        val main = startMain()
        val card = main.screen().childFragmentManager.findFragmentById(R.id.updatedListsCard)!!
        card.requireView().findViewById<View>(R.id.cardButton).performClick()
        idle()
        val fragment = main.screen() as StudyListDownloadFragment
        fragment.listView.tap("jlpt_n4_en.ks")
        waitForTask()
        val list = App.db.studyListTable.getListBySource("jlpt_n4_en.ks")!!
        // The free list arrives with eight terms, counted and queryable alike.
        assertEquals(8, list.itemCount)
        assertEquals(8, App.db.studyListTable.queryTerms(list.id, false).count)

        // a premium list asks the billing client, which answers unpaid: nothing is downloaded
        fragment.listView.tap("jlpt_n5_audio")
        idle()
        assertNull(App.db.studyListTable.getListBySource("jlpt_n5_audio"))

        // an installed list older than the catalog's is counted, and "Update all" fetches it again
        App.db.studyListTable.updateList(list.apply { version = 1 })
        fragment.refreshList()
        val header = fragment.requireView()
        // After refreshList, the one out-of-date list is counted as an update.
        assertEquals("1 updates", header.findViewById<TextView>(R.id.updateCountText).text)
        header.findViewById<View>(R.id.updateAllButton).performClick()
        waitForTask()
        // Update all brings the version up to the catalog's.
        assertEquals(2024060100, App.db.studyListTable.getListBySource("jlpt_n4_en.ks")!!.version)
    }
}
