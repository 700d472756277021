package jp.selsadex.kanjisenpai.schedule

import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the task off the main thread behind a non-cancelable progress dialog.
suspend fun <T> AppCompatActivity.launchLongTask(
  titleResId: Int,
  message: String,
  task: () -> T
): T {
  val dialog = ProgressDialog(this)
  dialog.setTitle(titleResId)
  dialog.setMessage(message)
  dialog.setCancelable(false)
  dialog.show()

  // The dialog is shown on the caller's thread before the switch, so the caller must be on the
  // main thread.
  return withContext(Dispatchers.IO) {
    task()
  }.also {
    // This runs only on success; if task throws, the dialog stays open because it cannot be
    // cancelled.
    dialog.dismiss()
  }
}

suspend fun <T> Fragment.launchLongTask(
  titleResId: Int,
  message: String,
  task: () -> T
): T =
  (activity as AppCompatActivity).launchLongTask(titleResId, message, task)
