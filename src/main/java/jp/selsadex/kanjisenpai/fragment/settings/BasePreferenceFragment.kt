package jp.selsadex.kanjisenpai.fragment.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

/**
 * Base for settings sub-screens. Up navigation pops the fragment back stack, and the companion
 * binds summaries and range checks.
 */
open class BasePreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean{
        val id = item.itemId
        // Up pops the fragment back stack instead of navigating up through the activity.
        return if (id == android.R.id.home) {
            requireActivity().supportFragmentManager.popBackStack()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object SettingsHelper {

        // Updates a preference's summary to show the given value.
        private val summaryUpdater: (Preference, Any) -> Boolean = { preference, value ->
            val stringValue: String = value.toString()
            if (preference is ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                val index: Int = preference.findIndexOfValue(stringValue)
                // Set the summary to reflect the new value.
                preference.setSummary(if (index >= 0) preference.entries[index] else null)
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue)
            }
            true
        }

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.

         * @see .summaryUpdater
         */
        fun bindSummary(preference: Preference) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(summaryUpdater)
            // Trigger the listener immediately with the preference's current value.
            summaryUpdater(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.context).getString(preference.key, "")!!)
        }

        /**
         * Builds a listener that accepts only integer strings within min..max, both ends
         * inclusive. With 5..180, "5" and "180" pass, while "4", "181", "abc" and non-String
         * values are rejected and not saved.
         */
        fun createRangeValidator(min: Int, max: Int) : Preference.OnPreferenceChangeListener {
            return object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    try {
                        val i = Integer.parseInt(newValue as String)

                        if (i > max) return false
                        if (i < min) return false
                    } catch (e: Exception){
                        return false
                    }
                    // Only accepted values reach this line, so the summary shows the raw entered
                    // text, for example "30".
                    preference?.setSummary(newValue as CharSequence)
                    return true
                }
            }
        }
    }
}
