package jp.selsadex.kanjisenpai.app

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveResourceClient

/**
 * The Google account whose Drive holds the backups of an older install, and the Drive client of
 * that account once it is signed in.
 */
class DriveManager(private val activity: FragmentActivity) {
    private val client = GoogleSignIn.getClient(activity, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build())

    val driveAvailable = MutableLiveData(false)

    var driveResourceClient: DriveResourceClient? = null
        private set

    val accountName: String?
        get() = GoogleSignIn.getLastSignedInAccount(activity)?.email

    fun isSignedIn() = GoogleSignIn.getLastSignedInAccount(activity) != null

    fun isConnected() = driveResourceClient != null

    fun signIn() {
        activity.startActivityForResult(client.signInIntent, REQUEST_SIGN_IN)
    }

    fun signOut() {
        client.signOut()
        driveResourceClient = null
        driveAvailable.value = false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SIGN_IN) onResume()
    }

    /**
     * Connects to the Drive of the signed-in account.
     */
    fun onResume() {
        val account = GoogleSignIn.getLastSignedInAccount(activity) ?: return
        driveResourceClient = Drive.getDriveResourceClient(activity, account)
        driveAvailable.value = true
    }

    fun onPause() {
    }

    companion object {
        private const val REQUEST_SIGN_IN = 9001
    }
}
