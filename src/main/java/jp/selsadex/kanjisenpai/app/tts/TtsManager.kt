package jp.selsadex.kanjisenpai.app.tts

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.lifecycle.MutableLiveData
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import java.util.Locale

/**
 * Manages creation and termination of TextToSpeech objects.
 */
class TtsManager(
        // Callback which will be invoked when played special TTS text is finished. It will receive a true on success otherwise false
        var onPlayCompletion: (Boolean) -> Unit
) : TextToSpeech.OnInitListener {
    /**
     * Lifecycle of the engine: INIT_NOT_REQUESTED until initialize runs, then USER_NOT_WANT or
     * REQUESTING_INIT, and onInit moves REQUESTING_INIT to TTS_AVAILABLE or
     * SYSTEM_TTS_NOT_AVAILABLE.
     */
    enum class TtsStatus {
        INIT_NOT_REQUESTED,
        USER_NOT_WANT,
        SYSTEM_TTS_NOT_AVAILABLE,
        REQUESTING_INIT,
        TTS_AVAILABLE
    }

    var tts: TextToSpeech? = null
        private set(value) {
            field = value
        }
    val statusLiveData = MutableLiveData(TtsStatus.INIT_NOT_REQUESTED)
    /**
     * Every assignment is logged and pushed to statusLiveData, so observers see each transition,
     * including a repeat of the same value.
     */
    var status: TtsStatus = TtsStatus.INIT_NOT_REQUESTED
        set(newStatus) {
            field = newStatus
            FileLogger.instance.logDebug(TAG, "New status: $newStatus")
            statusLiveData.postValue(newStatus)
        }

    fun initialize(activity: Activity) {
        if (isTtsEnabled()) {
            status = TtsStatus.REQUESTING_INIT
            FileLogger.instance.logDebug(TAG, "Requesting system")
            // The engine binds asynchronously; tts is set here but is not usable until onInit
            // reports success, which is why status stays REQUESTING_INIT until then.
            tts = TextToSpeech(activity, this)
        }
        else {
            status = TtsStatus.USER_NOT_WANT
        }
    }

    // Install TTS data.
    fun installTtsData(activity: Activity): Boolean {
        val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
        try {
            FileLogger.instance.logDebug(TAG, "Installing voice data: " + intent.toUri(0))
            activity.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            // Failed to start voice data installer, not a fatal error
            FileLogger.instance.logError(TAG, "Failed to install TTS data, no activity found for $intent)")
            return false
        }
    }

    /**
     * Returns false when no engine exists yet, when the locale's language is not available (with or
     * without its country), or when setting it does not report it available.
     */
    fun setLanguageIfAvailable(locale: Locale): Boolean {
        tts?.let {
            if (it.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
                return false
            }

            return it.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE
        }

        return false
    }

    fun isSpeaking(): Boolean {
        // The status check comes first so tts!! is only dereferenced after onInit succeeded;
        // short-circuiting keeps a null engine from throwing.
        if (status == TtsStatus.TTS_AVAILABLE && tts!!.isSpeaking) {
            return true
        }

        return false
    }

    /**
     * Stops any current utterance before releasing the engine; tts keeps its reference afterwards.
     */
    fun shutdown() {
        tts?.let {
            it.stop()
            it.shutdown()
        }
    }

    override fun onInit(initStatus: Int) {
        FileLogger.instance.logDebug(TAG, "Text2Speech onInit: $initStatus")
        if (initStatus == TextToSpeech.SUCCESS) {
            status = TtsStatus.TTS_AVAILABLE
            FileLogger.instance.logDebug(TAG, """Text2Speech: Engines ${tts!!.engines}.""")

            // onDone and onError call onPlayCompletion for every utterance.
            tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    // When sending text to TTS do nothing.
                }

                override fun onDone(utteranceId: String?) {
                    onPlayCompletion(true)
                }

                override fun onError(utteranceId: String?) {
                    FileLogger.instance.logError(TAG, """TextToSpeech play error""")
                    onPlayCompletion(false)
                }
            })
        }
        else {
            status = TtsStatus.SYSTEM_TTS_NOT_AVAILABLE
        }
    }

    companion object {
        private const val TAG = "Text2Speech"

        /**
         * Speech is on by default when the preference has never been set.
         */
        fun isTtsEnabled(): Boolean {
            return App.defaultPreferences.getBoolean("prefText2Speech", true)
        }
    }
}
