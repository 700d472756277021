/*
 * Loads the general settings screen from XML, fills the font list from the typeface manager and
 * makes each listed preference show its current value as its summary. Two numeric preferences then
 * get range validators in place of the summary listener, so they only accept integers within their
 * bounds.
 */
package jp.selsadex.kanjisenpai.fragment.settings

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App

/**
 * This fragment shows general preferences only.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class GeneralPreferenceFragment : BasePreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_general, rootKey)
        setHasOptionsMenu(true)

        // The entries must be filled before the summaries are bound, because the summary lookup
        // finds a value's index in the entry values. Entries and values are the same names, so the
        // stored value is the font name shown.
        val font = findPreference<ListPreference>("font")!!
        font.entries = App.typefaceManager.fontNames
        font.entryValues = App.typefaceManager.fontNames

        // Bind the summaries of these preferences to their values. When their
        // values change, their summaries are updated to reflect the new value.
        val bindPreferenceSummariesArray = arrayOf<String>("font",
                "keyMainLanguage",
                "keyTermSourceSchedule",
                "dailyTimeGoal",
                "keyBackgroundSound",
                "keyAnswerTextZoom",
                "prefBrushSize",
                "theCriticizeMethod",
                "keyStrokeSpeed",
                "prefStudyKanjiPhaseShowLearningHint")
        for (sPreference: String in bindPreferenceSummariesArray){
            SettingsHelper.bindSummary(findPreference(sPreference)!!)
        }

        // This replaces the listener that bindSummary set, so the validator updates the summary
        // itself. For example, "30" is accepted and shown, while "200" or "abc" returns false and
        // the old value stays.
        findPreference<Preference>("dailyTimeGoal")!!.setOnPreferenceChangeListener(SettingsHelper.createRangeValidator(5,180))
        findPreference<Preference>("prefBrushSize")!!.setOnPreferenceChangeListener(SettingsHelper.createRangeValidator(1,20))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
