package jp.selsadex.kanjisenpai.app

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import androidx.annotation.RawRes
import jp.selsadex.kanjisenpai.app.tts.TtsManager
import java.io.File
import java.util.Locale

/**
 * Plays the app's sounds and the terms' audio files, speaks text through the system's
 * text-to-speech, and vibrates.
 */
class AudioPlayer {
    /**
     * Whether the user wants sound; the callers check it before playing.
     */
    var isEnabled = true

    val tts = TtsManager { }

    /** The sound playing or paused; one asked for meanwhile waits in [waiting] until it ends. */
    private var player: MediaPlayer? = null

    /**
     * Uris asked for while a sound plays; they start one by one, in order, as each sound ends or
     * fails.
     */
    private val waiting = ArrayDeque<Uri>()

    fun play(@RawRes resId: Int) {
        start(Uri.parse("android.resource://" + App.instance.packageName + "/" + resId))
    }

    /**
     * Plays the file. The terms' audio files are stored plain and played where they are, so there
     * is no temporary copy for deleteOnEnd to delete: the stored file stays.
     */
    fun play(file: File, @Suppress("UNUSED_PARAMETER") deleteOnEnd: Boolean) {
        start(Uri.fromFile(file))
    }

    /**
     * Only one MediaPlayer exists at a time, so a new request never cuts off the current sound.
     */
    private fun start(uri: Uri) {
        if (player != null) {
            waiting.add(uri)
            return
        }
        val player = MediaPlayer()
        try {
            player.setDataSource(App.instance, uri)
            player.setOnCompletionListener {
                // The finished player must be cleared first, since start() only queues while
                // player is set.
                release()
                waiting.removeFirstOrNull()?.let { start(it) }
            }
            player.prepare()
            player.start()
            // Set only once the sound has started, so a file that fails never blocks the queue.
            this.player = player
        } catch (e: Exception) {
            FileLogger.instance.logException(TAG, "Playing $uri", e)
            player.release()
            // A sound that can't be played is skipped and the next waiting one starts, so one bad
            // file doesn't stall the rest.
            waiting.removeFirstOrNull()?.let { start(it) }
        }
    }

    private fun release() {
        player?.release()
        player = null
    }

    fun speak(text: String, locale: Locale) {
        tts.setLanguageIfAvailable(locale)
        // QUEUE_FLUSH cuts off anything still being spoken; the text doubles as the utterance id.
        // Before the engine exists, nothing is spoken.
        tts.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }

    fun vibrate(milliseconds: Long) {
        @Suppress("DEPRECATION")
        (App.instance.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.vibrate(milliseconds)
    }

    fun pause() {
        player?.let { if (it.isPlaying) it.pause() }
        if (tts.isSpeaking()) tts.tts?.stop()
    }

    /**
     * Goes on with paused sounds; the text-to-speech engine is started on the first resume.
     */
    fun resume(activity: Activity) {
        if (tts.status == TtsManager.TtsStatus.INIT_NOT_REQUESTED) tts.initialize(activity)
        // Only a paused player is restarted; one already playing is left alone.
        player?.let { if (!it.isPlaying) it.start() }
    }

    /**
     * Stops the sound playing and drops those waiting.
     */
    fun reset() {
        // The queue is emptied before the release, so no waiting sound is picked up afterwards.
        waiting.clear()
        release()
    }

    companion object {
        private const val TAG = "AudioPlayer"
    }
}
