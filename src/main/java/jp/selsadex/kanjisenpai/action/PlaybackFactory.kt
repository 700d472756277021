/*
 * Builds Playable objects for a raw resource id, an audio file, or text to speak in a locale, each
 * wrapping one App.audio call.
 */
package jp.selsadex.kanjisenpai.action

import java.io.File
import java.util.Locale

import jp.selsadex.kanjisenpai.action.PlaybackAction.Playable
import jp.selsadex.kanjisenpai.app.App

/**
 * Each factory defers the call to App.audio until play() runs.
 */
object PlaybackFactory {
fun playResource(resId: Int): Playable = object : Playable {
  override fun play() = App.audio.play(resId)
}

/**
 * deleteOnEnd is passed through to App.audio unchanged.
 */
fun playFile(audioFile: File, deleteOnEnd: Boolean): Playable = object : Playable {
  override fun play() = App.audio.play(audioFile, deleteOnEnd)
}

fun speak(text: String, lang: Locale): Playable = object : Playable {
  override fun play() = App.audio.speak(text, lang)
}
}
