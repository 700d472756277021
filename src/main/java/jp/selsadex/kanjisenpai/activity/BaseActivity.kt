/*
 * Shared base for the app's activities. onCreate logs, fetches the FirebaseAnalytics instance and
 * applies child-directed, G-rated ad request settings. onPause and onResume pause or resume
 * App.audio, and resume also asks FileLogger to rotate its log if expired. Start and stop only
 * log.
 */
package jp.selsadex.kanjisenpai.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.analytics.FirebaseAnalytics
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger

abstract class BaseActivity : AppCompatActivity() {

    private fun configureAds() {
        // Set our request parameters to tell Google our app should be rated to General audiences
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
            .build())
    }

    /**
     * Set in onCreate, so reading it before super.onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Both navigation helpers need a layout containing nav_host_fragment already set via
     * setContentView, or findNavController throws.
     */
    fun showStudyListDownload() =
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.studyListDownloadFragment)

    fun showMainPreferences() =
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.mainPreferenceFragment)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FileLogger.instance.logDebug(javaClass.simpleName, "Create")

        // Obtain the FirebaseAnalytics instance
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        configureAds()
    }

    override fun onPause() {
        super.onPause()

        FileLogger.instance.logDebug(javaClass.simpleName, "Pause")

        App.audio.pause()
    }

    override fun onResume() {
        super.onResume()

        FileLogger.instance.logDebug(javaClass.simpleName, "Resume")
        // Rotation is checked on every resume, so an activity brought back after a long pause
        // still rolls its log.
        FileLogger.instance.rotateIfExpired(this)

        App.audio.resume(this)
    }

    override fun onStart() {
        super.onStart()

        FileLogger.instance.logDebug(javaClass.simpleName, "Start")
    }

    override fun onStop() {
        super.onStop()

        FileLogger.instance.logDebug(javaClass.simpleName, "Stop")
    }

}
