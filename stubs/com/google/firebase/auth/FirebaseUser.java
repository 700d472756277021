// Stand-in for Firebase Authentication's user (see FirebaseAuth): a local user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        // Fixed name; Firebase gives anonymous users none.
        return "Local user";
    }
}
