/*
 * Takes an email and password, checks them on the device, and passes them to Firebase
 * Authentication. Both buttons share one click handler, and the id of the pressed button decides
 * whether an account is created or an existing one is signed in. A failed attempt shows the
 * exception's message in a Snackbar.
 */
package com.lanvavia.a_man.keeper.accounts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.lanvavia.a_man.keeper.R;

/**
 * Sign in or register with email and password. On success the screen closes; MainActivity's auth
 * listener then loads the user and greets them.
 */
public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    private FirebaseAuth mAuth;
    private CoordinatorLayout cl;
    private EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mAuth = FirebaseAuth.getInstance();

        cl = findViewById(R.id.sign_in_cl);
        email = findViewById(R.id.sign_in_email);
        password = findViewById(R.id.sign_in_password);
        Button signIn = findViewById(R.id.sign_in);
        Button register = findViewById(R.id.register);

        signIn.setOnClickListener(this);
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons go through the same checks before the id is looked at, so register and sign
        // in refuse the same input.
        String mail = email.getText().toString();
        String pass = password.getText().toString();
        if (mail.isEmpty() || pass.isEmpty()) {
            Snackbar.make(cl, "Email and password are needed", Snackbar.LENGTH_LONG).show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            Snackbar.make(cl, "Not a valid email", Snackbar.LENGTH_LONG).show();
            return;
        }

        Task<AuthResult> task;
        // Any view other than the register button, which here means the sign-in button, signs in.
        if (v.getId() == R.id.register) {
            task = mAuth.createUserWithEmailAndPassword(mail, pass);
        } else {
            task = mAuth.signInWithEmailAndPassword(mail, pass);
        }
        // Passing the activity ties the listener to it, so the Task API drops the listener when
        // the activity stops, and a late result does not touch a closed screen.
        task.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    finish();
                } else {
                    Snackbar.make(cl, task.getException().getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
