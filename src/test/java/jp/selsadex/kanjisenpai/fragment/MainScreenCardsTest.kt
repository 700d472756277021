/*
 * One test runs each main-screen card through its rule, reopening MainActivity after a change so
 * the new state is read. The rules cover consent until accepted, news from a push message until
 * dismissed, and the store warning. They also cover new lists until dismissed, too many reviews
 * once 200 are overdue, and the text-to-speech card, which follows the speech status. openMain
 * idles the looper between short real sleeps so answers from other threads arrive before the cards
 * are read.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.util.Date
import jp.selsadex.kanjisenpai.StudyReview
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.MessagingService
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.tts.TtsManager
import jp.selsadex.kanjisenpai.db.AppDataBase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenCardsTest {
    @After
    fun closeDatabase() = AppDataBase.closeInstance()

    private fun openMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the billing client answers on its own thread
        repeat(10) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return main
    }

    private fun MainActivity.card(id: Int): View = findViewById(id)

    private fun View.shown() = visibility == View.VISIBLE

    /**
     * Reads the card's message from its warning text view.
     */
    private fun View.text() = findViewById<TextView>(R.id.warning).text.toString()

    // one test: the list catalog is read once per process
    @Test
    fun eachCardShowsWhileItsRuleHolds() {
        var main = openMain()
        assertEquals(true, main.card(R.id.askForConsentCard).shown())
        assertEquals(false, main.card(R.id.newsCard).shown())
        // Accepting consent hides its card in the same activity, without a reopen.
        main.card(R.id.askForConsentCard).findViewById<Button>(R.id.cardButton).performClick()
        assertEquals(false, main.card(R.id.askForConsentCard).shown())

        // Messages are handed straight to the service as if delivered. The news data holds two
        // texts split by a bar, and the card shows the part before it.
        MessagingService().onMessageReceived(RemoteMessage.Builder("news@fcm").setMessageId("1")
            .addData("news", "Lists updated|Listas nuevas").build())
        // a notification with a title and no body
        MessagingService().onMessageReceived(RemoteMessage.Builder("updates@fcm").setMessageId("2")
            .addData("gcm.n.e", "1").addData("gcm.n.title", "New lists").build())
        main = openMain()
        assertEquals(false, main.card(R.id.askForConsentCard).shown())
        assertEquals(true, main.card(R.id.newsCard).shown())
        assertEquals("Lists updated", main.card(R.id.newsCard).text())
        // The secondary button dismisses the news; a newly opened screen no longer shows it.
        main.card(R.id.newsCard).findViewById<Button>(R.id.cardButtonSecondary).performClick()
        assertEquals(false, openMain().card(R.id.newsCard).shown())

        // no store here: purchases can't be made, which the warning card says
        assertEquals(true, main.card(R.id.appWarningCard).shown())
        // the bundled catalog is newer than what was seen: new lists, until dismissed
        val updated = main.card(R.id.updatedListsCard)
        assertEquals(true, updated.shown())
        updated.findViewById<Button>(R.id.cardButtonSecondary).performClick()
        assertEquals(false, openMain().card(R.id.updatedListsCard).shown())

        assertEquals(false, main.card(R.id.tooManyReviewsCard).shown())
        val past = Date(System.currentTimeMillis() - 60_000)
        // Reviews for term ids 1 to 200, all due a minute ago, make the card show on the next
        // open.
        for (id in 1L..200L) {
            App.db.reviewTable().saveReview(StudyReview(App.db.termRepository.getTermById(id)).apply { termid = id; aspect = "m"; nextDate = past })
        }
        assertEquals(true, openMain().card(R.id.tooManyReviewsCard).shown())

        // text to speech without Japanese
        val tts = App.audio.tts
        // The status is set directly on the shared speech manager and read by the next opened
        // screen. Unavailable shows the card; the user's refusal hides it.
        tts.status = TtsManager.TtsStatus.SYSTEM_TTS_NOT_AVAILABLE
        assertEquals(true, openMain().card(R.id.text2SpeechUnavailableCard).shown())
        tts.status = TtsManager.TtsStatus.USER_NOT_WANT
        assertEquals(false, openMain().card(R.id.text2SpeechUnavailableCard).shown())
    }
}
