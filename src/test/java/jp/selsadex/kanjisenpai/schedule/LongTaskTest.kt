/*
 * Checks that `runLongTask` closes its progress dialog even when the task throws, and that the
 * task's exception still reaches the caller.
 */
package jp.selsadex.kanjisenpai.schedule

import androidx.appcompat.app.AppCompatActivity
import jp.selsadex.kanjisenpai.android.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LongTaskTest {
    @Test
    fun theProgressDialogClosesWhenTheTaskThrows() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // `runBlocking` rethrows the task's exception, and `runCatching` keeps it, so its message
        // can be compared.
        val failure = runCatching {
            runBlocking { runLongTask(activity, R.string.in_progress, "") { throw IllegalStateException("disk full") } }
        }
        assertEquals("disk full", failure.exceptionOrNull()?.message)
        // The dialog the task opened is the latest one, and it is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
