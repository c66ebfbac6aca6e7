/*
 * Stand-in for Firebase Authentication, which can't be had here. Accounts live in memory for the
 * life of the process: e-mail accounts with their password checked, anonymous users, one signed-in
 * user at a time. Tasks complete on the main looper.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInScope;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private static Object process;

    final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        Object current = StandInScope.currentProcess();
        if (instance == null || process != current) {
            instance = new FirebaseAuth();
            process = current;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Task.completed(new AuthResult(user), null);
    }

    private static <T> Task<T> failed(String message) {
        return Task.completed(null, new FirebaseAuthException(message));
    }

    public Task<AuthResult> signInAnonymously() {
        return signedIn(new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), null, null));
    }

    /**
     * Unlike Firebase, no check of e-mail format or password strength is made; only an address
     * already registered fails.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (usersByEmail.containsKey(email.toLowerCase())) {
            return failed("The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, password);
        usersByEmail.put(email.toLowerCase(), user);
        return signedIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = usersByEmail.get(email.toLowerCase());
        if (user == null || !user.password.equals(password)) {
            return failed("The password is invalid or the user does not have a password.");
        }
        return signedIn(user);
    }

    /**
     * Unlike Firebase, no e-mail is sent; the task only succeeds when the address is registered.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!usersByEmail.containsKey(email.toLowerCase())) {
            return failed("There is no user record corresponding to this identifier.");
        }
        return Task.completed(null, null);
    }
}
