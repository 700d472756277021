/*
 * Asks for cookie consent once: the answer is stored as the cookieConsent boolean in the default
 * shared preferences, and while that flag is true the card wires no button and does not make
 * itself visible.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import jp.selsadex.kanjisenpai.android.R

/**
 * A simple [InfoCard] subclass.
 */
class AskForConsentCard : InfoCard() {

    override fun getTitleRes() = R.string.cookie_consent_title

    override fun getTitleBackgroundRes() = R.color.Turquoise

    override fun getLayoutRes() = R.layout.fragment_card_warning

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Check if already approved
        val app = activity
        val pref = PreferenceManager.getDefaultSharedPreferences(app)
        if (pref.getBoolean("cookieConsent", false))
            return

        setPrimaryButton(R.string.ok) {
            pref.edit()
                .putBoolean("cookieConsent", true)
                .apply()

            rootView.visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.warning)
            .setText(R.string.cookie_consent)
        // Made visible only after the button and message are set, so the card never shows without
        // them.
        rootView.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
