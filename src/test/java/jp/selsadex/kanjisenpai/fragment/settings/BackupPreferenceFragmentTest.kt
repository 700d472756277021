/*
 * Drives the backup settings screen through a backup and restore for each backend: a local file,
 * cloud storage and Google Drive. Cloud storage and Drive keep their data under the app's files
 * directory. The helpers build on each other. `click` presses a preference and idles. `backUp`
 * confirms the backup and waits for its progress dialog to close. `restore` waits until the named
 * backup is offered, then picks and confirms it. `changeAndRestore` changes the database first, so
 * the test can tell that the restore took effect. `restoreGone` deletes a backend's files after
 * the backup has been listed and expects an I/O error snackbar rather than a crash.
 */
package jp.selsadex.kanjisenpai.fragment.settings

import android.content.DialogInterface
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import java.io.File
import java.util.zip.GZIPOutputStream
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileStreamUtil
import jp.selsadex.kanjisenpai.fragment.answer
import jp.selsadex.kanjisenpai.fragment.idle
import jp.selsadex.kanjisenpai.fragment.idleUntil
import jp.selsadex.kanjisenpai.fragment.openSettings
import jp.selsadex.kanjisenpai.fragment.screen
import jp.selsadex.kanjisenpai.fragment.startMain
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BackupPreferenceFragmentTest {
    /**
     * Set by `openBackupSettings` before each test; every helper reads the screen through it.
     */
    private lateinit var main: MainActivity

    @Before
    fun openBackupSettings() {
        main = startMain()
        openSettings(main, "pref_backup")
    }

    /** The database is a static of the app: the next test opens its own. */
    @After
    fun closeDatabase() = App.instance.clearDatabaseCache()

    @Test
    fun localBackupThenRestoreBringsBackTheDatabase() {
        backUp("prefLocalBackup")
        assertTrue(File(main.getExternalFilesDir(null), "KanjiSenpaiBackup").exists())
        changeAndRestore("Local file (KanjiSenpaiBackup)")
        // the restore-finished question closed with the back button counts as "no"
        fun snackbar() = main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        // Kept so that the wait below accepts only a snackbar shown after this restore, not one
        // left over from the first.
        val earlier = snackbar()
        restore("Local file (KanjiSenpaiBackup)")
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // Closes the question with the back button instead of pressing either of its buttons.
        ShadowDialog.getLatestDialog().onBackPressed()
        idleUntil { snackbar().let { it !== earlier && it?.text == main.getString(R.string.restore_success) } }
    }

    @Test
    fun cloudBackupRoundTripsThroughTheStorage() {
        // Cloud backup stays disabled until `prefFirebaseSignIn` has been clicked.
        assertFalse(backupSettings().findPreference<Preference>("prefFirebaseBackup")!!.isEnabled)
        click("prefFirebaseSignIn")
        backUp("prefFirebaseBackup")
        changeAndRestore(main.getString(R.string.firebase))
        restoreGone(File(main.filesDir, "firebase-storage"), main.getString(R.string.firebase))
    }

    @Test
    fun driveBackupOfAnOlderInstallIsRestoredAfterSigningIn() {
        // This device's id differs from the one in the backup's title, so the backup is offered as
        // one from another device.
        Settings.Secure.putString(main.contentResolver, Settings.Secure.ANDROID_ID, "this-device")
        // An older install kept its backup in the Drive app folder, keyed by its title
        val title = "KanjiSenpaiBackup older-device"
        // The database is released before its file is read, and reopened by `initDatabase` once
        // the copy has been written.
        App.instance.clearDatabaseCache()
        App.instance.getDatabasePath("study_db").inputStream().use {
            val folder = File(main.filesDir, "drive/appfolder").apply { mkdirs() }
            // The copy is gzip-compressed inside `FileStreamUtil.encrypt`, which is given the
            // title as its first argument, and is written to `drive/appfolder/<title>`.
            FileStreamUtil.copy(it, GZIPOutputStream(FileStreamUtil.encrypt(title, File(folder, title).outputStream())))
        }
        App.instance.initDatabase()
        click("prefGoogleDriveSignIn")
        assertTrue(backupSettings().findPreference<Preference>("prefLocalBackup")!!.isEnabled)
        changeAndRestore(main.getString(R.string.google_drive_other_device))
        restoreGone(File(main.filesDir, "drive"), main.getString(R.string.google_drive_other_device))
    }

    private fun backupSettings() = (main.screen() as BackupPreferenceFragment)

    private fun click(key: String) {
        backupSettings().findPreference<Preference>(key)!!.performClick()
        idle()
    }

    private fun backUp(key: String) {
        click(key)
        answer(DialogInterface.BUTTON_POSITIVE)
        // The backup counts as finished when the latest dialog is a `ProgressDialog` that is no
        // longer showing.
        idleUntil { ShadowDialog.getLatestDialog().let { it is android.app.ProgressDialog && !it.isShowing } }
    }

    /** Stops studying a list, restores the named backup and checks that the list is studied again. */
    private fun changeAndRestore(backupTitle: String) {
        // Needs at least one studied list in the database; otherwise `first()` throws.
        val list = App.db.studyListTable.getListsByStudying(true).first()
        App.db.studyListTable.setStudying(list, false)
        restore(backupTitle)
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // The restore-finished question; "no" leaves the lists' content as it is
        answer(DialogInterface.BUTTON_NEGATIVE)
        // The list is read again from the restored database, which still has it marked as studied.
        assertTrue(App.db.studyListTable.getList(list.id).isStudying)
    }

    /** A backup gone from its backend since it was listed is reported, not thrown. */
    private fun restoreGone(backend: File, backupTitle: String) {
        backend.deleteRecursively()
        restore(backupTitle)
        idleUntil { main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == main.getString(R.string.error_io_problem) }
    }

    /** Picks the named backup among the restores offered and confirms it. */
    private fun restore(backupTitle: String) {
        var entry: Preference? = null
        idleUntil {
            val restores = backupSettings().findPreference<PreferenceCategory>("backupsAvailable")
            // The category can be missing, or still empty, until the restores are loaded; a
            // missing category is treated as holding 0 entries, so the wait keeps polling until an
            // entry with this exact title appears.
            entry = (0 until (restores?.preferenceCount ?: 0)).map { restores!!.getPreference(it) }.firstOrNull { it.title == backupTitle }
            entry != null
        }
        entry!!.performClick()
        idle()
        answer(DialogInterface.BUTTON_POSITIVE)
    }
}
