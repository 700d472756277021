package jp.selsadex.kanjisenpai.app

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.FirebaseStorage

/**
 * The Firebase account that the cloud backups belong to, and the cloud storage that keeps them.
 */
class FirebaseManager(private val activity: Activity) {
    private val auth = FirebaseAuth.getInstance()
    /**
     * Set from the current state at construction, so observers see an earlier sign-in at once.
     */
    private val signedIn = MutableLiveData(isSignedIn())

    val storage: FirebaseStorage
        get() = FirebaseStorage.getInstance()

    val user: FirebaseUser?
        get() = auth.currentUser

    fun isSignedIn() = user != null

    fun getUserDisplayName(): String? = user?.displayName

    fun getSignedIn(): LiveData<Boolean> = signedIn

    fun signIn() {
        // The state is read again whether the sign-in worked or not; the listener is bound to the
        // activity.
        auth.signInAnonymously().addOnCompleteListener(activity) { signedIn.value = isSignedIn() }
    }

    /**
     * A sign-in result from another activity; the state is read again.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        signedIn.value = isSignedIn()
    }
}
