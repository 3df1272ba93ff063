// Stand-in for Cloud Firestore: markers resolved by the database at write time.
package com.google.firebase.firestore;

public final class FieldValue {

    // Amount to add to the stored number; null means "the write's time".
    final Long delta;

    private FieldValue(Long delta) {
        this.delta = delta;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }

    public static FieldValue increment(long n) {
        return new FieldValue(n);
    }
}
