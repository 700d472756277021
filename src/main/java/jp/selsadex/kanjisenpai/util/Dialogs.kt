/*
 * Coroutine helpers that turn permission requests and yes/no dialogs into suspend calls returning
 * a Boolean. getUserPermissions awaits the permission result and shows a snackbar on refusal;
 * showConfirmDialog suspends until the user answers, and the Fragment variant forwards to it with
 * the hosting activity.
 */
package jp.selsadex.kanjisenpai.util

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.markodevcic.peko.PermissionResult
import com.markodevcic.peko.requestPermissionsAsync
import jp.selsadex.kanjisenpai.android.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requests the given permissions; returns true if they were granted,
 * otherwise shows a snackbar and returns false.
 */
suspend fun getUserPermissions(
    activity: AppCompatActivity,
    permissions: Array<String>
): Boolean {

    try {
        return when (activity.requestPermissionsAsync(*permissions)) {
            is PermissionResult.Granted -> true
            else -> {
                // The snackbar touches views, so it is shown on the main thread whatever
                // dispatcher the caller runs on.
                withContext(Dispatchers.Main) {
                    activity.snackbar(R.string.no_permissions)
                }
                false
            }
        }
    }
    catch (e: IllegalStateException) {
        // An IllegalStateException from the request counts as not granted and shows no snackbar.
        return false
    }
}

// Shows a yes/no dialog and suspends until the user answers
suspend fun showConfirmDialog(
    activity: AppCompatActivity,
    message: Int,
    title: Int = R.string.confirm_action) =
    suspendCoroutine<Boolean> { cont ->
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.yes) { _, _ ->
                cont.resume(true)
            }
            .setNegativeButton(R.string.no) { _, _ ->
                cont.resume(false)
            }
            // Back or a tap outside answers "no"
            .setOnCancelListener { cont.resume(false) }
            .show()
    }

/**
 * The cast throws if the fragment has no activity or its activity is not an AppCompatActivity.
 */
suspend fun Fragment.showFragmentConfirmDialog(message: Int, title: Int = R.string.confirm_action) =
    showConfirmDialog(activity as AppCompatActivity, message, title)
