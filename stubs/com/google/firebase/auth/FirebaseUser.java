/* Stand-in for Firebase Authentication: see FirebaseAuth. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** True for a user that signed in anonymously and has no e-mail linked yet. */
    public boolean isAnonymous() {
        return email == null;
    }

    private boolean matches(AuthCredential credential) {
        return email != null && email.equalsIgnoreCase(credential.email) && password.equals(credential.password);
    }

    /** Gives an anonymous user an e-mail and password, keeping the uid. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        String key = credential.email.toLowerCase();
        if (email != null || auth.usersByEmail.containsKey(key)) {
            return Task.completed(null, new FirebaseAuthException("This credential is already associated with a different user account."));
        }
        email = credential.email;
        password = credential.password;
        auth.usersByEmail.put(key, this);
        return Task.completed(new AuthResult(this), null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return Task.completed(null, matches(credential) ? null : new FirebaseAuthException("The password is invalid."));
    }

    /**
     * Unlike Firebase, this always succeeds: no recent sign-in or password strength is required.
     */
    public Task<Void> updatePassword(String newPassword) {
        password = newPassword;
        return Task.completed(null, null);
    }

    /**
     * Unlike Firebase, deletion never demands a recent sign-in and always succeeds.
     */
    public Task<Void> delete() {
        if (email != null) {
            auth.usersByEmail.remove(email.toLowerCase());
        }
        if (auth.getCurrentUser() == this) {
            auth.signOut();
        }
        return Task.completed(null, null);
    }
}
