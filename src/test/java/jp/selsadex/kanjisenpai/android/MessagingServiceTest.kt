package jp.selsadex.kanjisenpai.android

import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.fragment.MainFragment
import jp.selsadex.kanjisenpai.fragment.settings.UserSteps
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    @After
    fun closeDatabase() = App.instance.clearDatabaseCache()

    @Test
    fun newsMessageShowsOnTheMainScreenUntilDismissed() {
        val start = UserSteps.startApp()
        val card = UserSteps.current<MainFragment>(start.get()).requireView().findViewById<View>(R.id.newsCard)
        assertEquals(View.GONE, card.visibility)

        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("1").addData("news", "New lists|Listas nuevas").build())
        start.pause().resume()
        UserSteps.idle()
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("New lists", card.findViewById<TextView>(R.id.warning).text)

        card.findViewById<View>(R.id.cardButtonSecondary).performClick()
        start.pause().resume()
        UserSteps.idle()
        assertEquals(View.GONE, card.visibility)
    }
}
