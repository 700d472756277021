/*
 * Drives the app in Robolectric the way a user launches it. Stub list and dictionary servers are
 * started first. IntroActivity is built, and the main looper is advanced until it starts another
 * activity; that intent then builds MainActivity. The visible main-screen cards are printed, and
 * the whole window is drawn into a bitmap saved as a PNG. Native graphics mode is what lets
 * drawing the decor view produce real pixels.
 */
package jp.selsadex.kanjisenpai

import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.io.File
import java.time.Duration
import jp.selsadex.kanjisenpai.activity.IntroActivity
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.stubs.DictionaryServer
import jp.selsadex.kanjisenpai.stubs.ListServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start command (README): runs the app in Robolectric from IntroActivity as a user would, through
 * to the main screen, prints what opened and saves a screenshot. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        ListServer.start()
        DictionaryServer.start()
        // the device's id, as a device has one
        Settings.Secure.putString(App.instance.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Gives every media data source a 200 ms duration and no preparation delay, so any audio
        // the app loads can be prepared under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        println("Opened ${intro.javaClass.simpleName}: " + intro.findViewById<TextView>(R.id.textVersion).text)
        var next = shadowOf(intro).nextStartedActivity
        // The intro starts the next activity only after its background work and posted delays. The
        // looper is advanced 100 ms of clock time per step, with a short real sleep so other
        // threads can post; the loop waits as long as that takes.
        while (next == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
            next = shadowOf(intro).nextStartedActivity
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Ten idle passes with real sleeps in between let results posted from other threads reach
        // the main looper before the cards are read.
        repeat(10) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("Opened ${main.javaClass.simpleName} on " + main.findViewById<Toolbar>(R.id.app_toolbar).title)
        for (card in listOf(R.id.dailyInfoCard, R.id.newsCard, R.id.appWarningCard, R.id.askForConsentCard,
                R.id.text2SpeechUnavailableCard, R.id.tooManyReviewsCard, R.id.updatedListsCard)) {
            val view = main.findViewById<View>(card)
            // Only cards the main screen chose to show are printed, each by its title.
            if (view.visibility == View.VISIBLE) {
                println("  card: " + view.findViewById<TextView>(R.id.cardTitle).text)
            }
        }
        val root = main.window.decorView
        // The bitmap takes the laid-out size of the window, so the decor view must already have
        // been measured by setup.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // The path is relative to the working directory, under target.
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
