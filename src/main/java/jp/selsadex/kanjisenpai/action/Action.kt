/*
 * Common contract for a deferred step that runs when execute() is called.
 */
package jp.selsadex.kanjisenpai.action

interface Action {
  fun execute()
}
