package jp.selsadex.kanjisenpai.app

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveResourceClient

/**
 * The Google account whose Drive holds the backups of an older install, and the Drive client of
 * that account once it is signed in.
 *
 * Google sign-in can't be had here: as its plain stand-in, signIn() signs a local account in as
 * soon as its caller has returned, as a sign-in answers after its own screen, and the app's
 * preferences remember it as Google's last signed-in account would be.
 */
class DriveManager(private val activity: FragmentActivity) {
    private val prefs = activity.getSharedPreferences("google-sign-in", Context.MODE_PRIVATE)

    val driveAvailable = MutableLiveData(false)

    var driveResourceClient: DriveResourceClient? = null
        private set

    val accountName: String?
        get() = prefs.getString(KEY_ACCOUNT, null)

    fun isSignedIn() = accountName != null

    fun isConnected() = driveResourceClient != null

    fun signIn() {
        // Posting to the main looper lets the caller return first and sets driveAvailable on the
        // main thread; onResume() then connects.
        Handler(Looper.getMainLooper()).post {
            prefs.edit().putString(KEY_ACCOUNT, LOCAL_ACCOUNT).apply()
            onResume()
        }
    }

    fun signOut() {
        prefs.edit().remove(KEY_ACCOUNT).apply()
        driveResourceClient = null
        driveAvailable.value = false
    }

    /**
     * The local sign-in starts no activity, so no result is waited for.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Connects to the Drive of the signed-in account.
     */
    fun onResume() {
        // Without a remembered account nothing connects, and driveAvailable keeps its value.
        val name = accountName ?: return
        driveResourceClient = Drive.getDriveResourceClient(activity, GoogleSignInAccount.fromAccount(Account(name, "com.google")))
        driveAvailable.value = true
    }

    fun onPause() {
    }

    companion object {
        private const val KEY_ACCOUNT = "account"
        private const val LOCAL_ACCOUNT = "local@localhost"
    }
}
