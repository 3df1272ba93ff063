// Stand-in for Cloud Firestore: the place of one document, read and written through it.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, FirebaseFirestore.child(path, collectionPath, false));
    }

    public Task<DocumentSnapshot> get() {
        return db.get(path);
    }

    public Task<Void> set(Map<String, Object> data) {
        return db.write(path, data, FirebaseFirestore.SET);
    }

    /**
     * Options are ignored beyond null, so mergeFields acts as a full merge, unlike in Firestore.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        if (options == null) {
            throw new NullPointerException("Provided options must not be null.");
        }
        return db.write(path, data, FirebaseFirestore.MERGE);
    }

    /**
     * Dotted keys stay literal here; Firestore's update treats them as nested paths.
     */
    public Task<Void> update(Map<String, Object> data) {
        return db.write(path, data, FirebaseFirestore.UPDATE);
    }

    public Task<Void> delete() {
        return db.write(path, null, FirebaseFirestore.DELETE);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(null, path, null, listener);
    }
}
