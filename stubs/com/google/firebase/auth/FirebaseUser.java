// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication client): one account
// of the in-process sign-in service.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String email;
    String password;
    private String displayName;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateProfile(final UserProfileChangeRequest request) {
        return FirebaseAuth.complete(new FirebaseAuth.Work<Void>() {
            @Override
            public Void run() {
                displayName = request.getDisplayName();
                return null;
            }
        });
    }

    public Task<Void> updatePassword(final String password) {
        return FirebaseAuth.complete(new FirebaseAuth.Work<Void>() {
            @Override
            public Void run() {
                FirebaseUser.this.password = password;
                return null;
            }
        });
    }
}
