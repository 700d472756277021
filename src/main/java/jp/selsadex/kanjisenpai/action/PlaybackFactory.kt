package jp.selsadex.kanjisenpai.action

import java.io.File
import java.util.Locale

import jp.selsadex.kanjisenpai.action.PlaybackAction.Playable
import jp.selsadex.kanjisenpai.app.App

/**
 * Each factory defers the call to App.db until play() runs.
 */
fun playResource(resId: Int): Playable = object : Playable {
  override fun play() = App.db.playSound(resId)
}

fun playFile(audioFile: File, deleteOnEnd: Boolean): Playable = object : Playable {
  override fun play() = App.db.playAudioFile(audioFile, deleteOnEnd)
}

fun speak(text: String, lang: Locale): Playable = object : Playable {
  override fun play() = App.db.speak(text, lang)
}
