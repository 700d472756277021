/*
 * Adapts any Playable to an Action, so execute() just delegates to play().
 */
package jp.selsadex.kanjisenpai.action

class PlaybackAction(private val playable: Playable) : Action {

  interface Playable {
    fun play()
  }

  override fun execute() = playable.play()

}
