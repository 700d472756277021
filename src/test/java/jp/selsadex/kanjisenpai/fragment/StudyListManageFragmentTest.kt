/*
 * Tests StudyListManageFragment, the screen of installed and user-made study lists, reached by
 * navigating from the main activity. Each action goes through the UI as a user would: options menu
 * items and row popup menus open dialogs, the helpers fill in each dialog's text field and click
 * its positive button, and the outcome is checked in the study list table. The first test follows
 * a user list from creation to removal, including name errors and the free limit of one list. The
 * second exports a list's words to a file and downloads a list again from the ListServer stub.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import jp.selsadex.kanjisenpai.StudyList
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.stubs.ListServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class StudyListManageFragmentTest {
    /**
     * Opens the main activity, navigates straight to the list screen and returns that fragment.
     */
    private fun myLists(): StudyListManageFragment {
        val main = startMain()
        main.navController.navigate(R.id.studyListManageFragment)
        idle()
        return main.screen() as StudyListManageFragment
    }

    private fun dialog() = latestDialog()

    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Clicks the newest dialog's positive button and lets the result settle.
     */
    private fun ok() {
        dialog().findViewById<View>(android.R.id.button1).performClick()
        idle()
    }

    /** Types the name into the list dialog opened by the menu or the row's "Rename". */
    private fun nameList(name: String) {
        dialog().findViewById<EditText>(R.id.studylist_description)!!.setText(name)
        ok()
    }

    /** Opens the row menu of the list and picks the item. */
    private fun StudyListManageFragment.rowMenu(source: String, item: Int) {
        val row = row(source)
        row.findViewById<View>(R.id.list_menu).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        idle()
    }

    private fun StudyListManageFragment.row(source: String): View {
        val list: ListView = listView
        val position = (0 until list.count).first { (list.getItemAtPosition(it) as? StudyList)?.source == source }
        // Builds a fresh row through the adapter, so clicks go to a new view bound to that list.
        return list.adapter.getView(position, null, list)
    }

    /**
     * Null when no user list has exactly that description.
     */
    private fun userList(name: String) = App.db.studyListTable.userCreatedLists.firstOrNull { it.description == name }

    @Test
    fun aUserListIsCreatedRenamedStudiedAndRemoved() {
        val fragment = myLists()
        val activity = fragment.requireActivity()
        shadowOf(activity).clickMenuItem(R.id.menu_create_list)
        // A name of only spaces is refused with the empty-name error.
        nameList("  ")
        assertEquals(activity.getString(R.string.error_studylist_name_empty), dialogMessage())
        shadowOf(activity).clickMenuItem(R.id.menu_create_list)
        nameList("My JLPT words")
        // A reserved name is refused too, and neither attempt creates a list.
        assertEquals(activity.getString(R.string.error_studylist_name_reserved), dialogMessage())
        assertTrue(App.db.studyListTable.userCreatedLists.isEmpty())

        shadowOf(activity).clickMenuItem(R.id.menu_create_list)
        nameList("Kitchen")
        val list = userList("Kitchen")!!
        // Lists made by the user carry the sku "USER".
        assertEquals("USER", list.sku)
        // a free user gets one list of their own
        shadowOf(activity).clickMenuItem(R.id.menu_create_list)
        // A second list is refused with the free limit of 1 in the message.
        assertEquals(activity.getString(R.string.free_users_lists, 1), dialogMessage())

        fragment.rowMenu(list.source, R.id.menu_list_edit)
        nameList("Cooking")
        assertNull(userList("Kitchen"))
        // Renaming keeps the id: the old name is gone, and the same list answers to the new one.
        assertEquals(list.id, userList("Cooking")!!.id)

        // the user list's row, rebound to a list without an icon, shows no icon
        File(activity.getExternalFilesDir("Icons"), "jlpt_n5_en.png").delete()
        val lists = fragment.listView
        val n5 = (0 until lists.count).first { (lists.getItemAtPosition(it) as? StudyList)?.source == "jlpt_n5_en.ks" }
        // The user list's row is passed in as convertView, so any icon it kept must be cleared
        // when it is bound to the list whose icon file was deleted.
        assertNull(lists.adapter.getView(n5, fragment.row(list.source), lists).findViewById<ImageView>(R.id.listIcon).drawable)

        // Ticking the row's checkbox writes the studying flag to the table.
        fragment.row(list.source).findViewById<View>(R.id.checkbox).performClick()
        assertTrue(App.db.studyListTable.getList(list.id).isStudying)

        fragment.rowMenu(list.source, R.id.menu_list_configure)
        (dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        ok()
        // Tapping the first item in the configure dialog and confirming stores "!m" as the list's
        // aspects.
        assertEquals("!m", App.db.studyListTable.getList(list.id).studyAspects)

        fragment.rowMenu(list.source, R.id.menu_list_remove)
        ok()
        assertTrue(App.db.studyListTable.userCreatedLists.isEmpty())
        // The fragment's own lists drop the list too, not only the table.
        assertFalse(fragment.getStudyLists().any { it.id == list.id })
    }

    @Test
    fun theWordsOfAListAreExportedAndItsContentDownloadedAgain() {
        ListServer.start()
        val fragment = myLists()
        // Created empty, so the picker has the file to offer.
        val file = File(Environment.getExternalStorageDirectory(), "words.txt").apply { writeText("") }
        fragment.rowMenu("jlpt_n5_en.ks", R.id.menu_list_export)
        val files = dialog().findViewById<ListView>(R.id.listView)!!
        val position = (0 until files.count).first { files.getItemAtPosition(it) == "words.txt" }
        files.performItemClick(null, position, 0)
        idle()
        val words = file.readLines()
        // One line per word, for the list's 33 words.
        assertEquals(33, words.size)
        assertTrue(words.containsAll(listOf("一", "人", "テレビ")))
        // an unpaid user owns no licence to assign
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.menu_list_assign_license).isVisible)

        val list = App.db.studyListTable.getListBySource("jlpt_n5_en.ks")!!
        // Removing one term leaves 32; downloading the list again restores all 33.
        App.db.studyListTable.removeTerm(list, App.instance.dataBase.termDao.get("山", "やま"))
        shadowOf(fragment.requireActivity()).clickMenuItem(R.id.menu_redownload)
        // Waits for the background download before the table is read.
        waitForTask()
        assertEquals(33, App.db.studyListTable.getList(list.id).itemCount)
        assertEquals(33, App.db.studyListTable.queryTerms(list.id, false).count)
    }
}
