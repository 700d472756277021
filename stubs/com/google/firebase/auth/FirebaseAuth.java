// Stand-in for Firebase Authentication (not served; a sign-in service, so not rebuilt): signs one
// local user in when asked and remembers them in the app's private preferences.
package com.google.firebase.auth;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseAuth {
    private final SharedPreferences prefs;

    private FirebaseAuth(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static FirebaseAuth getInstance() {
        // New object each call, unlike Firebase's singleton; state is in prefs.
        return new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext()
            .getSharedPreferences("firebase-auth", 0));
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    /** Signs in a new local user, or keeps the one signed in. */
    public Task<AuthResult> signInAnonymously() {
        if (getCurrentUser() == null) {
            prefs.edit().putString("uid", UUID.randomUUID().toString()).apply();
        }
        return Tasks.forResult(new AuthResult(getCurrentUser()));
    }
}
