// Stand-in for Cloud Firestore's ListenerRegistration: remove() stops the listener's deliveries.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
