/*
 * Shows a long-pressed option's text in an alert dialog. The view must be a Button, and returning
 * true consumes the event so no click follows.
 */
package jp.selsadex.kanjisenpai.question

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button

internal class OptionLongClickListener constructor(private val activity: Activity) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        val builder = AlertDialog.Builder(activity)
        val reading = (v as Button).text
        val alert = builder.setMessage(reading).create()
        alert.show()
        return true
    }

}
