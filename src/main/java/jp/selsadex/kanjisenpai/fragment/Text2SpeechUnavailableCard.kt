/*
 * Shows a warning card when the system text-to-speech engine is missing or cannot use Japanese,
 * with buttons to install voice data or dismiss the card. Visibility is recomputed on every resume
 * and on each change of the TTS status LiveData, and a dismissal overrides both conditions.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.util.Locale
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import jp.selsadex.kanjisenpai.app.tts.TtsManager

class Text2SpeechUnavailableCard : InfoCard() {

    companion object {

        fun refresh(text2SpeechNotInstalledCard: Text2SpeechUnavailableCard) {
            text2SpeechNotInstalledCard.updateVisibility()
        }

        /**
         * Kept in the companion object, so one dismissal hides every instance of this card until
         * setDismissed(false) is called or the process ends.
         */
        private var mDismissed = false

        fun setDismissed(value: Boolean) {
            mDismissed = value
        }

    }

    private fun updateVisibility() {

        val status = App.audio.tts.status

        val ttsNotAvailable = status == TtsManager.TtsStatus.SYSTEM_TTS_NOT_AVAILABLE

        var langNotAvailable = false

        // The language is probed only when the engine is available; any status other than
        // SYSTEM_TTS_NOT_AVAILABLE or TTS_AVAILABLE leaves both flags false and hides the card.
        if (App.audio.tts.status == TtsManager.TtsStatus.TTS_AVAILABLE) {
            langNotAvailable = App.audio.tts.setLanguageIfAvailable(Locale.JAPANESE).not()
        }

        FileLogger.instance.logInfo(this::class.java.simpleName, "ttsNotAvailable: $ttsNotAvailable, langNotAvailable: $langNotAvailable")

        this.rootView.visibility = if (mDismissed || (!ttsNotAvailable && !langNotAvailable)) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()

        updateVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Set onclick listeners for the info card

        setPrimaryButton(R.string.install_tts) {
            App.audio.tts.installTtsData(requireActivity())
        }

        setSecondaryButton(R.string.dismiss) {
            this.rootView.visibility = View.GONE
            // Setting the shared flag keeps the card hidden through later resumes and status
            // changes, not only until the next refresh.
            setDismissed(true)
        }

        // Show this info card if TTS is not set up correctly

        val text = view.findViewById<TextView>(R.id.warning)

        text.setText(R.string.info_card_title_tts_not_available)

        App.audio.tts.statusLiveData.observe(viewLifecycleOwner) { _ ->
            refresh(this)
        }
    }

    override fun getTitleRes(): Int {
        return R.string.info_card_title_tts_not_available_title
    }

    override fun getTitleBackgroundRes(): Int {
        return R.color.Turquoise
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_card_warning
    }

    override fun onDestroyView() {

        super.onDestroyView()

    }
}
