// Stand-in for Cloud Firestore: a collection of documents; as a Query it gives them all.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(db, FirebaseFirestore.child(path, documentPath, true));
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        return db.add(path, data);
    }
}
