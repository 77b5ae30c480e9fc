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
                // A request built without setDisplayName clears the name here, unlike the real
                // client, which leaves the name unchanged.
                displayName = request.getDisplayName();
                return null;
            }
        });
    }

    /**
     * The service takes no password shorter than six characters.
     */
    static void checkStrength(String password) throws Exception {
        if (password.length() < 6) {
            throw new Exception("The password is too weak: it must be at least 6 characters long.");
        }
    }

    public Task<Void> updatePassword(final String password) {
        return FirebaseAuth.complete(new FirebaseAuth.Work<Void>() {
            @Override
            public Void run() throws Exception {
                checkStrength(password);
                FirebaseUser.this.password = password;
                return null;
            }
        });
    }
}
