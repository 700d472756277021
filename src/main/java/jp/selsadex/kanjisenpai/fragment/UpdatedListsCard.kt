package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import jp.selsadex.kanjisenpai.activity.BaseActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.db.StudyListLoader

/**
 * Info card showing available updates to study lists, with a download button.
 */
class UpdatedListsCard : InfoCard() {
    // The available version the card was last refreshed for
    private var shownVersion = 0L

    /**
     * The acknowledged value is kept in default shared preferences, so it survives restarts; 0 is
     * returned before anything has been acknowledged.
     */
    companion object {
        var lastAcknowledged: Long
            get() = PreferenceManager.getDefaultSharedPreferences(App.instance).getLong("studyListsAvailableUpdatesAck", 0)
            set(value) {
                // apply() writes asynchronously; the new value is visible to the getter at once,
                // even before it reaches disk.
                PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putLong("studyListsAvailableUpdatesAck", value).apply()
            }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the card reappears when a newer available version is published
        // after a dismiss.
        refreshLists()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setPrimaryButton(R.string.download_lists_audio) {
            (activity as BaseActivity).showStudyListDownload()
        }
        // Dismissing stores the available version the card was shown for, which keeps the card
        // hidden until that version changes.
        setSecondaryButton(R.string.dismiss) {
            acknowledgeUpdates()
            rootView.visibility = View.GONE
        }
    }

    override fun getTitleRes() = R.string.updated_content_title

    override fun getTitleBackgroundRes() = R.color.info_card_title_updated_lists

    override fun getLayoutRes() = R.layout.fragment_card_updated_lists

    private fun refreshLists() {
        // Hidden first so an early return after acknowledgement leaves the card invisible.
        rootView.visibility = View.GONE

        val loader = StudyListLoader

        shownVersion = loader.readAvailableVersion()
        // Nothing to show once the available version has been acknowledged
        if (lastAcknowledged == shownVersion) return

        val logger = FileLogger.instance
        logger.logInfo("UpdatedListCard", "Checking new/updated lists")

        val newLists = loader.getNewCount()
        // Plural selection uses the count twice: once to pick the form, once for the %d
        // placeholder, e.g. 1 gives the singular form.
        if (newLists > 0) {
            val newListsText: TextView = requireView().findViewById(R.id.newLists)
            newListsText.text = resources.getQuantityString(R.plurals.new_lists, newLists, newLists)
            requireView().findViewById<LinearLayout>(R.id.newListsLayout).visibility = View.VISIBLE
            logger.logInfo("UpdatedListCard", "  New Lists: $newLists")
        } else {
            // Hidden until a later refresh finds a positive count.
            val newLists: LinearLayout = requireView().findViewById(R.id.newListsLayout)
            newLists.visibility = View.GONE
        }

        val updatedLists = loader.countUpdates()
        if (updatedLists > 0) {
            val updatedListsText: TextView = requireView().findViewById(R.id.updatedLists)
            updatedListsText.text = resources.getQuantityString(R.plurals.updated_lists, updatedLists, updatedLists)
            requireView().findViewById<LinearLayout>(R.id.updatedListsLayout).visibility = View.VISIBLE
            logger.logInfo("UpdatedListCard", "  Updated Lists: $updatedLists")
        } else {
            val updatedLists: LinearLayout = requireView().findViewById(R.id.updatedListsLayout)
            updatedLists.visibility = View.GONE
        }
        // Shown only when there is at least one new or updated list; an unacknowledged version
        // with no changes still leaves the card hidden.
        rootView.visibility = (if (newLists > 0 || updatedLists > 0) View.VISIBLE else View.GONE)
    }

    private fun acknowledgeUpdates() {
        // The version the card was shown for, not a newer one published since.
        lastAcknowledged = shownVersion
    }
}
