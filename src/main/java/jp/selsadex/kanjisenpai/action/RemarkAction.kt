/*
 * Shows a remark in the given TextView, converting it with App.toSpanned on execute.
 */
package jp.selsadex.kanjisenpai.action

import android.widget.TextView

import jp.selsadex.kanjisenpai.app.App

class RemarkAction(private val remark: String, private val infoPanel: TextView) : Action {

  override fun execute() {
    infoPanel.text = App.toSpanned(remark)
  }

}
