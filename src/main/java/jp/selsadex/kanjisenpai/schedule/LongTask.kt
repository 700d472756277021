package jp.selsadex.kanjisenpai.schedule

import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the task off the main thread behind a non-cancelable progress dialog.
suspend fun <T> runLongTask(
  activity: AppCompatActivity,
  titleResId: Int,
  message: String,
  task: () -> T
): T {
  val dialog = ProgressDialog(activity)
  dialog.setTitle(titleResId)
  dialog.setMessage(message)
  dialog.setCancelable(false)
  dialog.show()

  // The dialog is shown on the caller's thread before the switch, so the caller must be on the
  // main thread.
  return try {
    withContext(Dispatchers.IO) {
      task()
    }
  } finally {
    // Also when the task throws: the dialog cannot be cancelled, so it would stay open.
    dialog.dismiss()
  }
}

suspend fun <T> runLongTaskFromFragment(
  fragment: Fragment,
  titleResId: Int,
  message: String,
  task: () -> T
): T =
  runLongTask(fragment.activity as AppCompatActivity, titleResId, message, task)
