// Stand-in for Cloud Firestore: a handle that ends a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
