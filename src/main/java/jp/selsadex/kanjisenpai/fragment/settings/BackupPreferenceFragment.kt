/*
 * Settings screen that backs up app data to a local file or Firebase and restores from listed
 * backups, with sign-in entries for Firebase and Google Drive. onCreatePreferences wires the
 * static entries to click handlers. onActivityCreated builds the BackupManager and subscribes to
 * its backups list and to the Drive and Firebase sign-in streams. Each sign-in event, and
 * onResume, calls refreshBackupSettings to recompute summaries and enabled states and to ask the
 * manager to publish available restores. Each emitted backups list rebuilds the restore category,
 * and backup and restore both run in lifecycleScope only after the user confirms a dialog.
 */
package jp.selsadex.kanjisenpai.fragment.settings

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.backup.BackupManager
import jp.selsadex.kanjisenpai.app.backup.LocalFileBackupBackend
import jp.selsadex.kanjisenpai.fragment.StudyListManageFragment
import jp.selsadex.kanjisenpai.util.showConfirmDialog
import jp.selsadex.kanjisenpai.util.showFragmentConfirmDialog
import jp.selsadex.kanjisenpai.util.snackbar
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class BackupPreferenceFragment : BasePreferenceFragment() {

    private lateinit var prefLocalBackup : Preference
    private lateinit var prefFirebaseSignIn : Preference
    private lateinit var prefFirebaseBackup : Preference
    private lateinit var prefGoogleDriveSignIn : Preference

    /**
     * Created in onActivityCreated and null before that; refreshBackupSettings uses a safe call,
     * while the backup and restore paths assert it is set.
     */
    private var backupManager: BackupManager? = null

    /**
     * The cast throws if the fragment is detached or hosted by a different activity type, so every
     * caller depends on being attached to MainActivity.
     */
    private fun requireMainActivity(): MainActivity {
        return activity as MainActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_backup)

        setHasOptionsMenu(true)

        // Installs a click listener that runs the block and consumes the click
        fun Preference.onClick(block: (Preference) -> Unit): Preference {
            setOnPreferenceClickListener {
                block(it)
                true
            }
            return this
        }

        // Every key looked up here must exist in pref_backup, otherwise the non-null assertion
        // throws while the screen is being created.
        prefLocalBackup = findPreference<Preference>("prefLocalBackup")!!
            .onClick {
                doBackup(BackupManager.BackendType.FILE)
            }

        prefFirebaseSignIn = findPreference<Preference>("prefFirebaseSignIn")!!
            .onClick {
                // Backup entries stay disabled during sign-in until refreshBackupSettings runs
                // again, on resume or on a sign-in emission, and re-enables them from the current
                // state.
                disableBackupPrefs()
                requireMainActivity().firebaseManager.signIn()
            }

        prefFirebaseBackup = findPreference<Preference>("prefFirebaseBackup")!!
            .onClick {
                doBackup(BackupManager.BackendType.FIREBASE)
            }


        prefGoogleDriveSignIn = findPreference<Preference>("prefGoogleDriveSignIn")!!
            .onClick {
                // Signing in is followed by disabling the backup prefs until the next refresh
                // recomputes them.
                requireMainActivity().driveManager!!.signIn()
                disableBackupPrefs()
            }
    }

    private fun disableBackupPrefs(){
        prefLocalBackup.setEnabled(false)
        prefFirebaseBackup.setEnabled(false)
    }

    /**
     * The coroutine suspends on the confirmation dialog and is cancelled with the fragment
     * lifecycle, so a declined or abandoned dialog starts no backup.
     */
    private fun doBackup(type: BackupManager.BackendType) {
        lifecycleScope.launch {
            if (!showFragmentConfirmDialog(R.string.confirm_backup))
                return@launch

            val r = backupManager!!.launchBackup(type)
            if (r.isSuccess) {
                snackbar(resources.getString(R.string.backup_finished))
            } else {
                snackbar(resources.getString(R.string.error_io_problem))
            }
        }
    }

    /**
     * After a successful restore a second dialog asks whether to redownload content; answering yes
     * redownloads, answering no only shows a snackbar.
     */
    private fun doRestore(b: BackupManager.BackupFile) {
        lifecycleScope.launch {
            if (!showFragmentConfirmDialog(R.string.confirm_restore, R.string.data_restore))
                return@launch

            val r = backupManager!!.launchRestore(b)
            if (r.isSuccess) {
                val result = showConfirmDialog(requireMainActivity(), R.string.restore_finished)
                if(result) StudyListManageFragment.redownloadContent(requireMainActivity())
                else snackbar(getString(R.string.restore_success))
            } else {
                snackbar(R.string.error_io_problem)
                return@launch
            }

        }
    }

    override fun onResume() {
        super.onResume()
        refreshBackupSettings()
    }

    /**
     * Firebase sign-in is enabled only while signed out, and Firebase backup only while signed in.
     * For a signed-in Drive account whose accountName is null, the Drive summary reads "Logged
     * out" and the entry is disabled. Local backup is always re-enabled here, which undoes
     * disableBackupPrefs.
     */
    private fun refreshBackupSettings() {
        val isGoogleSignedIn = requireMainActivity().firebaseManager.isSignedIn()

        val s = if (isGoogleSignedIn) requireMainActivity().firebaseManager.getUserDisplayName() else ""
        prefFirebaseSignIn.setSummary(s)
        prefFirebaseSignIn.setEnabled(!isGoogleSignedIn)

        prefFirebaseBackup.setEnabled(isGoogleSignedIn)

        val isDriveSignedIn = requireMainActivity().driveManager?.isSignedIn() == true

        val d = if (isDriveSignedIn) requireMainActivity().driveManager!!.accountName ?: "Logged out" else ""
        prefGoogleDriveSignIn.setSummary(d)
        prefGoogleDriveSignIn.isEnabled = !isDriveSignedIn

        val bf = LocalFileBackupBackend.getBackupFile(requireActivity())
        prefLocalBackup.summary = bf.toString()
        prefLocalBackup.isEnabled = true

        // Publishing runs on the main dispatcher; the safe call skips it when the manager does not
        // exist yet.
        lifecycleScope.launch(Dispatchers.Main) {
            backupManager?.publishAvailableRestores()
        }
    }

    /**
     * Requires driveManager to be non-null. Observers are bound to viewLifecycleOwner, so they
     * stop when the view is destroyed and resubscribe when it is recreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        backupManager = BackupManager(
            requireMainActivity(),
            requireMainActivity().driveManager!!,
            requireMainActivity().firebaseManager)

        backupManager!!.backups.observe(viewLifecycleOwner) { event ->
            showAvailableRestores(event)
        }

        requireMainActivity().driveManager!!.driveAvailable.observe(viewLifecycleOwner) { _ ->
            FileLogger.instance.logDebug("SettingsActivity", "Event: DriveAvailableEvent")
            refreshBackupSettings()
        }

        requireMainActivity().firebaseManager.getSignedIn().observe(viewLifecycleOwner) { _ ->
            FileLogger.instance.logDebug("SettingsActivity", "Event: FirebaseAvailableEvent")
            refreshBackupSettings()
        }
    }

    private fun showAvailableRestores(backups: List<BackupManager.BackupFile>) {
        FileLogger.instance.logDebug("SettingsActivity", "Event: AvailableRestoresEvent")
        // The previous category is removed first, so repeated emissions replace the restore list
        // instead of stacking duplicate categories.
        val preference = preferenceScreen.findPreference<Preference>("backupsAvailable")
        if (preference != null) {
            preferenceScreen.removePreference(preference)
        }
        val dynamicPrefs = PreferenceCategory(preferenceScreen.context)
        dynamicPrefs.setTitle(R.string.restore_from)
        dynamicPrefs.setKey("backupsAvailable")
        preferenceScreen.addPreference(dynamicPrefs)


        // Only FIREBASE and GOOGLE_DRIVE entries count. For example, a list of two FILE backups
        // shows both entries plus the no-cloud placeholder.
        var cloudBackups = 0
        for (b in backups) {
            val p = Preference(preferenceScreen.context)
            if (b.backendType == BackupManager.BackendType.FIREBASE || b.backendType == BackupManager.BackendType.GOOGLE_DRIVE) cloudBackups++
            p.title = b.fileNameUser
            p.summary =
                SimpleDateFormat.getDateTimeInstance().format(Date(b.timestamp))
            p.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    doRestore(b)
                    true
                }
            dynamicPrefs.addPreference(p)
        }
        FileLogger.instance.logDebug("SettingsActivity", "cloudBackups: $cloudBackups")
        // The placeholder has no click listener, so tapping it does nothing; it appears whenever
        // no cloud backup was listed, even when local ones were.
        if (cloudBackups == 0) {
            val p = Preference(preferenceScreen.context)
            p.setTitle(R.string.no_drive_restores_title)
            p.setSummary(R.string.no_drive_restores)
            dynamicPrefs.addPreference(p)
        }
    }
}
