/*
 * Builds the root settings screen, where each item either navigates to another settings fragment,
 * opens a news link, or composes a support email with recent log files attached. The host activity
 * must be MainActivity. Its drive manager is created at the end of onCreatePreferences, and pause,
 * resume and activity results are then forwarded to it, with activity results also going to the
 * Firebase manager.
 */
package jp.selsadex.kanjisenpai.fragment.settings

import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.activity.openUrl
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.DriveManager
import jp.selsadex.kanjisenpai.app.FileLogger
import java.util.ArrayList
import java.util.Collections

/**
 * A preference fragment for showing the headers
 * This fragment shows the preference headers
 */
         class MainPreferenceFragment : PreferenceFragmentCompat() {

             /**
              * Results go to driveManager, which onCreatePreferences assigns. The !! throws if a
              * result arrives before that assignment.
              */
             override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                 super.onActivityResult(requestCode, resultCode, data)
                 (activity as MainActivity).driveManager!!.onActivityResult(requestCode, resultCode, data)
                 (activity as MainActivity).firebaseManager.onActivityResult(requestCode, resultCode, data)
             }

             override fun onOptionsItemSelected(item: MenuItem): Boolean {
                 val id: Int = item.itemId
                 if (id == android.R.id.home) {
                     // Unlike the base settings fragment, which pops the back stack, this goes up
                     // to the activity's declared parent.
                     androidx.core.app.NavUtils.navigateUpFromSameTask(requireActivity())
                     return true
                 }
                 return super.onOptionsItemSelected(item)
             }

             override fun onPause() {
                 super.onPause()
                 (activity as MainActivity).driveManager!!.onPause()
             }

             /**
              * onCreatePreferences runs before the first onResume, so driveManager is set by
              * then.
              */
             override fun onResume() {
                 super.onResume()
                 (activity as MainActivity).driveManager!!.onResume()
             }

             /**
              * Each click listener returns true to mark the click as handled. A new DriveManager
              * is assigned to the activity after all listeners are set, replacing any earlier
              * instance whenever preferences are created again.
              */
             override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_main)
        setHasOptionsMenu(true)

        findPreference<Preference>("pref_general")!!.setOnPreferenceClickListener {
             NavHostFragment.findNavController(this).navigate(R.id.generalPreferenceFragment)
            return@setOnPreferenceClickListener true
        }

        findPreference<Preference>("pref_backup")!!.setOnPreferenceClickListener {
            NavHostFragment.findNavController(this).navigate(R.id.backupPreferenceFragment)
            return@setOnPreferenceClickListener true
        }

        findPreference<Preference>("pref_support")!!.setOnPreferenceClickListener {

            val fl = FileLogger.instance
           // The logger is flushed first so that its latest entries are in the files attached
           // below.
           fl.flush(requireActivity())

            val uris = ArrayList<Uri>()

            // This asks the logger for its two newest log files as content URIs.
            val documentsUris: Array<Uri> = fl.getNewestLogUris(2, requireActivity())
            // The array is copied into an ArrayList because putParcelableArrayListExtra accepts
            // only that type.
            Collections.addAll(uris, *documentsUris)

            // MailTo.parse needs a mailto string, and its "to" part is passed as the one-element
            // recipient array that EXTRA_EMAIL expects.
            val mailTo = MailTo.parse(resources.getString(R.string.app_support_url))
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.report_helpdesk))
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // If no app can handle the send intent, the exception is logged instead of crashing,
            // and the click still counts as handled.
            try {
                startActivity(intent)
            } catch (ex: Exception) {
                FileLogger.instance.logException("Settings", "Sending intent mail multiple",  ex)
            }
            return@setOnPreferenceClickListener true
        }

        findPreference<Preference>("pref_twitter")!!.setOnPreferenceClickListener {
            openUrl(requireActivity(), getResources().getString(R.string.app_news))
            return@setOnPreferenceClickListener true
        }

        findPreference<Preference>("pref_about")!!.setOnPreferenceClickListener {
            NavHostFragment.findNavController(this).navigate(R.id.aboutFragment)
            return@setOnPreferenceClickListener true
        }

     (getActivity() as MainActivity).driveManager = DriveManager(requireActivity())
    }

    /**
     * This does nothing beyond the default teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
