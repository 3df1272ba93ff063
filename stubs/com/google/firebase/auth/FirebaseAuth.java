// Stand-in for Firebase Authentication (a sign-in service that can't be had here): email and
// password accounts kept in memory, in one process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Forgets every account and signs out; for tests. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Any email and password are accepted; Firebase Authentication rejects a malformed email
        // or a password under six characters.
        if (users.containsKey(email)) {
            return failure("The email address is already in use by another account.");
        }
        passwords.put(email, password);
        users.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", "")));
        return signIn(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email)) {
            return failure("There is no user record corresponding to this identifier.");
        }
        if (!passwords.get(email).equals(password)) {
            return failure("The password is invalid or the user does not have a password.");
        }
        return signIn(email);
    }

    private Task<AuthResult> signIn(String email) {
        currentUser = users.get(email);
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    private static Task<AuthResult> failure(String message) {
        // Every failure is a plain FirebaseException; the real service throws
        // FirebaseAuthException subclasses such as FirebaseAuthUserCollisionException.
        return Tasks.forException(new FirebaseException(message));
    }
}
