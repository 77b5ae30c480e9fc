// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication client): the outcome
// of a successful sign-in or registration.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
