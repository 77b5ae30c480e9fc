// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication client): a plain
// sign-in service inside the process. Accounts (email, password, display name) are shared by the
// whole process like a server's; who is signed in belongs to the running app, so a fresh app
// starts signed out. Tasks complete and listeners are called on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseAuth {

    private static final Map<String, FirebaseUser> ACCOUNTS = new HashMap<>();
    private static final Map<Object, FirebaseAuth> APPS = new WeakHashMap<>();
    private static FirebaseAuth withoutApp;

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    public static synchronized FirebaseAuth getInstance() {
        Object app = currentApp();
        if (app == null) {
            if (withoutApp == null) {
                withoutApp = new FirebaseAuth();
            }
            return withoutApp;
        }
        FirebaseAuth auth = APPS.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            APPS.put(app, auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Registers the account and signs it in; fails when the email already has an account.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return complete(new Work<AuthResult>() {
            @Override
            public AuthResult run() throws Exception {
                FirebaseUser user;
                synchronized (ACCOUNTS) {
                    if (ACCOUNTS.containsKey(email)) {
                        throw new Exception("The email address is already in use by another account.");
                    }
                    user = new FirebaseUser(email, password);
                    ACCOUNTS.put(email, user);
                }
                return signIn(user);
            }
        });
    }

    /**
     * Signs the account in; fails for an unknown email or a wrong password.
     */
    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return complete(new Work<AuthResult>() {
            @Override
            public AuthResult run() throws Exception {
                FirebaseUser user;
                synchronized (ACCOUNTS) {
                    user = ACCOUNTS.get(email);
                }
                if (user == null) {
                    throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
                }
                if (!user.password.equals(password)) {
                    throw new Exception("The password is invalid or the user does not have a password.");
                }
                return signIn(user);
            }
        });
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    /**
     * The listener is called at once (on the main thread) and at every sign-in and sign-out.
     */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private AuthResult signIn(final FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }

    private void notifyListeners() {
        final List<AuthStateListener> toCall = new ArrayList<>(listeners);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener listener : toCall) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    interface Work<T> {
        T run() throws Exception;
    }

    /**
     * Does the work on the main thread, as the service's answer would arrive, and completes the
     * task with its result or its exception.
     */
    static <T> Task<T> complete(final Work<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(work.run());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private static Object currentApp() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
