package jp.selsadex.kanjisenpai.app.net

import android.app.Activity
import android.os.Build
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import jp.selsadex.kanjisenpai.app.App
import jp.selsadex.kanjisenpai.app.FileLogger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * Replaces the connection's socket factory and returns the same connection, so it must run before
 * the connection connects.
 */
fun HttpsURLConnection.fixSslConnection(activity: Activity): HttpsURLConnection {
    installProviderIfNeeded(activity)

    val sslContext = SSLContext.getInstance("TLS")
    // Null managers and random source make the context use the default key managers, trust
    // managers and randomness.
    sslContext.init(null, null, null)
    val factory: SSLSocketFactory = when {
        // On KitKat and older the factory is wrapped so TLS 1.1 and 1.2 get enabled on each
        // socket; newer versions use the context's factory as is.
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT -> TlsSocketFactory(sslContext.socketFactory)
        else -> sslContext.socketFactory
    }
    this.sslSocketFactory = factory
    return this
}

/**
 * Failures are only logged (and possibly notified), so the connection still goes ahead with
 * whatever provider is present.
 */
private fun installProviderIfNeeded(activity: Activity) {
    try {
        ProviderInstaller.installIfNeeded(App.instance)
    } catch (e: GooglePlayServicesRepairableException) {
        FileLogger.instance.logException("FixSsl", "installIfNeeded", e)
        // Indicates that Google Play services is out of date,
        // disabled, etc.
        // Prompt the user to install/update/enable Google Play
        // services.
        GoogleApiAvailability.getInstance().showErrorNotification(
            activity, e.connectionStatusCode)
    } catch (e: GooglePlayServicesNotAvailableException) {
        FileLogger.instance.logException("FixSsl", "installIfNeeded", e)
        // Indicates a non-recoverable error; the ProviderInstaller is not able
        // to install an up-to-date Provider.
    }
}
