/*
 * Shows a short snackbar anchored to the activity's content view; the fragment versions throw if
 * the fragment is not attached to an activity.
 */
package jp.selsadex.kanjisenpai.util

import android.app.Activity
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

fun Activity.snackbar(messageRes : Int) {
    Snackbar.make(findViewById(android.R.id.content), messageRes, Snackbar.LENGTH_SHORT).show()
}

fun Fragment.snackbar(messageRes : Int) {
    activity!!.let {
        Snackbar.make(it.findViewById(android.R.id.content), messageRes, Snackbar.LENGTH_SHORT).show()
    }
}

fun Fragment.snackbar(message : String) {
    activity!!.let {
        Snackbar.make(it.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
    }
}
