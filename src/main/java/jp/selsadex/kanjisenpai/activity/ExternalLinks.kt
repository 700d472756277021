/*
 * Mailto links become a plain-text ACTION_SEND carrying the parsed recipient; any other URL
 * becomes an ACTION_VIEW of the parsed Uri.
 */
package jp.selsadex.kanjisenpai.activity

import android.app.Activity
import android.content.Intent
import android.net.MailTo
import android.net.Uri

fun openUrl(activity: Activity, url: String) {
    val i = if (url.startsWith("mailto:")) {
        val mailTo = MailTo.parse(url)
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
        }
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    activity.startActivity(i)
}
