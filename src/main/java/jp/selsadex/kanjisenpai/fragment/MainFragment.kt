/*
 * Serves as the home screen. The study button and the study card both go through one gate: it
 * checks that some list is being studied and that no study-list update dialog takes over. Only
 * then does it copy the audio toggle into App.audio and navigate to the study screen. The toggle
 * is seeded in onViewCreated from App.audio.isEnabled and the keyPrefStudyAudio preference, so the
 * state the user leaves it in is what the study screen gets as listeningQuestions. The options
 * menu opens the main preferences, and every resume calls TermRepository.refreshSkus.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import jp.selsadex.kanjisenpai.activity.BaseActivity
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.db.TermRepository

class MainFragment : Fragment() {

    /**
     * Stops at the first gate that fails. If no list is studied, hasStudyingLists has already
     * shown its dialog. If showStudyListUpdateDialog returns true, that dialog took over. In both
     * cases nothing is navigated.
     */
    private fun navigateToStudy() {
        if (!hasStudyingLists()) {
            return
        }
        val mainActivity = activity as MainActivity
        if (mainActivity.showStudyListUpdateDialog()) {
            return
        }
        // The same checked value is written to App.audio here and passed as the listeningQuestions
        // argument below, so both agree.
        App.audio.isEnabled = requireView().findViewById<ToggleButton>(R.id.audioToggle).isChecked
        // NavController.navigate throws IllegalArgumentException when the action is not valid from
        // the current destination; catching it leaves the user on this screen.
        try {
            findNavController().navigate(
                R.id.action_mainFragment_to_studyFragment,
                bundleOf("listeningQuestions" to requireView().findViewById<ToggleButton>(R.id.audioToggle).isChecked)
            )
        } catch (e: IllegalArgumentException) {
            // ignore
        }
    }

    /**
     * Returns false when no list is marked as studying, after showing a cancelable dialog whose
     * neutral button navigates to the study list manager. Returns true when at least one list is
     * studied.
     */
    private fun hasStudyingLists(): Boolean {
        if (App.db.studyListTable.getListsByStudying(true).isEmpty()) {
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.title_not_studying_any_lists)
                .setMessage(App.toSpanned(getString(R.string.text_not_studying_any_lists)))
                .setCancelable(true)
                .setNeutralButton(R.string.manage_study_lists) { _, _ -> findNavController().navigate(R.id.studyListManageFragment) }
                .create()
                .show()
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.activity_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_main, container, false)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Opens preferences through the host activity, which must be a BaseActivity for the
            // cast to succeed; returning true marks the item as handled.
            R.id.action_settings -> {
                (activity as BaseActivity).showMainPreferences()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including each return from another screen.
        TermRepository.refreshSkus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.studyButton).setOnClickListener {
            navigateToStudy()
        }
        requireView().findViewById<LinearLayout>(R.id.studyCard).setOnClickListener {
            navigateToStudy()
        }
        // Checked only when App.audio is enabled and keyPrefStudyAudio is on; the preference
        // counts as true when it was never set.
        val toggleAudio = App.audio.isEnabled &&
                PreferenceManager.getDefaultSharedPreferences(requireActivity()).getBoolean("keyPrefStudyAudio", true)
        requireView().findViewById<ToggleButton>(R.id.audioToggle).isChecked = toggleAudio
        requireView().findViewById<ToggleButton>(R.id.audioToggle).background.level = 5000
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
