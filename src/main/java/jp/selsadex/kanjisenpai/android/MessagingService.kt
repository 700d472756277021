/*
 * Receives Firebase Cloud Messaging messages and stores any "news" data value, with its message
 * id, in default shared preferences. pendingNews returns the stored text only while that id
 * differs from the acknowledged one, and acknowledgeNews copies the current id over. initialize
 * must run first: it starts Firebase, syncs topic subscriptions and registers the listener that
 * resyncs when "showNews" changes.
 */
package jp.selsadex.kanjisenpai.android

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        FileLogger.instance.logDebug(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        val data = remoteMessage.data
        // Only data payloads are stored; a notification payload's body is only logged.
        if (data.isNotEmpty()) {
            FileLogger.instance.logDebug(TAG, "Message data payload: " + data)

            // Check if message contains news.
            if (data.containsKey(KEY_NEWS)) storeNews(data[KEY_NEWS]!!, remoteMessage.messageId)
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            val body = remoteMessage.notification!!.body
            FileLogger.instance.logDebug(TAG, "Message Notification Body: " + body)
        }
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
        private const val KEY_NEWS = "news"
        private const val KEY_NEWS_ID = "newsMsgId"
        /**
         * Kept in a companion field so a strong reference exists, since SharedPreferences holds
         * registered listeners only weakly.
         */
        private val prefListener: SharedPreferences.OnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
                if (key == "showNews") {
                    syncTopics()
                }
            }
        }

        private fun storeNews(news: String, messageId: String?) {
            val logger = FileLogger.instance
            logger.logDebug(TAG, "News received: $news, $messageId")
            // Writes under KEY_NEWS_ID, the same "newsMsgId" key that pendingNews and
            // acknowledgeNews read.
            PreferenceManager.getDefaultSharedPreferences(App.instance)
                .edit()
                .putString("newsMsg", news)
                .putString(KEY_NEWS_ID, messageId)
                .apply()
        }

        /**
         * The "news" subscription follows the preference, while "updates" is subscribed on every
         * sync. Failures are logged, not thrown.
         */
        private fun syncTopics() {
            try {
                val logger = FileLogger.instance
                logger.logDebug(TAG, "User wants notifications: " + notificationsEnabled())
                if (notificationsEnabled()) {
                    FirebaseMessaging.getInstance().subscribeToTopic("news")
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("news")
                }
                FirebaseMessaging.getInstance().subscribeToTopic("updates")
            } catch (e: Exception) {
                FileLogger.instance.logException(TAG, "Trying to subscribe", e)
            }

        }

        private fun notificationsEnabled(): Boolean {
            // An unset preference counts as enabled.
            return PreferenceManager.getDefaultSharedPreferences(App.instance).getBoolean("showNews", true)
        }

        fun acknowledgeNews() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
            val currentId = prefs.getString("newsMsgId", "")
            prefs.edit().putString("newsMsgIdAck", currentId).apply()
        }

        val pendingNews: String?
            get() {
                val prefs = PreferenceManager.getDefaultSharedPreferences(App.instance)
                val currentId = prefs.getString("newsMsgId", "")
                val lastAck = prefs.getString("newsMsgIdAck", "")
                // Both ids default to "", so nothing is pending before any news arrives. If id 7
                // is stored and 6 is acknowledged, the news text is returned; after
                // acknowledgeNews, both are 7 and the result is null.
                return if (currentId == lastAck) {
                    null
                } else {
                    prefs.getString("newsMsg", "")
                }
            }

        fun initialize() {
            val c = App.instance
            FirebaseApp.initializeApp(c)
            syncTopics()
            PreferenceManager.getDefaultSharedPreferences(c).registerOnSharedPreferenceChangeListener(prefListener)
        }
    }

}
