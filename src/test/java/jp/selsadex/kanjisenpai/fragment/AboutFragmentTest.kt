/*
 * Opens the About screen from settings on a started app. It checks the version text, and that the
 * privacy entry starts a view of the configured URL. It then checks the hidden promo code entry:
 * five taps on the trigger open no dialog, and each later tap opens an input dialog. Every code
 * submitted there is refused with the invalid-code message, and no purchases end up owned.
 */
package jp.selsadex.kanjisenpai.fragment

import android.content.DialogInterface
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    /**
     * Drops the cached database so the next test's app opens its own.
     */
    @After
    fun closeDatabase() = App.instance.clearDatabaseCache()

    @Test
    fun promoCodesAreRefusedWithoutTheKey() {
        val main = startMain()
        // A fixed Android id, the device the first code below is written for.
        Settings.Secure.putString(main.contentResolver, Settings.Secure.ANDROID_ID, "this-device")
        openSettings(main, "pref_about")
        val about = (main.screen() as AboutFragment).requireView()
        assertEquals(App.versionFull, about.findViewById<TextView>(R.id.textVersion).text)

        about.findViewById<View>(R.id.privacy_policy).performClick()
        assertEquals(Uri.parse(main.getString(R.string.privacy_policy_url)), shadowOf(main).nextStartedActivity.data)

        val trigger = about.findViewById<TextView>(R.id.promoTrigger)
        // Five taps open nothing yet; each further tap inside the loop must open the input dialog.
        repeat(5) { trigger.performClick() }
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
        // A code of this device's form, were the key there to read it, and an empty code
        for (code in listOf("dGhpcy1kZXZpY2UsamxwdF9BTExfYXVkaW8sMjA5OTAxMDE=", "")) {
            trigger.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(code)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Lets the check post its result dialog before its message is read.
            idle()
            assertEquals(main.getString(R.string.promo_code_is_not_valid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        }
        // Neither code granted any purchase.
        assertTrue(App.billingRepository.getOwnedSkus().isEmpty())
    }
}
