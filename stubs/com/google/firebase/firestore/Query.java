// Stand-in for Cloud Firestore: a filtered, ordered and limited view of one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    // A Query never changes: each method returns a new one, so the order of the calls does not matter.
    private final List<String> filterFields = new ArrayList<>();
    private final List<Object> filterValues = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> directions = new ArrayList<>();
    long limit = -1;
    DocumentSnapshot after;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.filterFields.addAll(filterFields);
        q.filterValues.addAll(filterValues);
        q.orderFields.addAll(orderFields);
        q.directions.addAll(directions);
        q.limit = limit;
        q.after = after;
        return q;
    }

    /**
     * The field name is not checked here, so a null or empty name is accepted; Cloud Firestore
     * rejects both with an exception.
     */
    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.filterFields.add(field);
        q.filterValues.add(FirebaseFirestore.copy(value, null));
        return q;
    }

    /**
     * A null direction is stored and then sorts as ascending in compare, and an orderBy added
     * after startAfter is accepted; Cloud Firestore throws a NullPointerException for the null
     * direction and rejects ordering once a cursor is set.
     */
    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.directions.add(direction);
        return q;
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        if (snapshot == null) {
            throw new NullPointerException("Provided snapshot must not be null.");
        }
        if (!snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot for a document that doesn't exist.");
        }
        Query q = copy();
        q.after = snapshot;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return db.get(this);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this, null, listener, null);
    }

    boolean matches(DocumentSnapshot doc) {
        for (int i = 0; i < filterFields.size(); i++) {
            if (!doc.data.containsKey(filterFields.get(i)) || !FirebaseFirestore.same(doc.data.get(filterFields.get(i)), filterValues.get(i))) {
                return false;
            }
        }
        for (String field : orderFields) {
            if (!doc.data.containsKey(field)) {
                return false;
            }
        }
        return true;
    }

    // Order of the result: the orderBy fields, then the document id in the last direction given.
    int compare(DocumentSnapshot a, DocumentSnapshot b) {
        for (int i = 0; i < orderFields.size(); i++) {
            int c = FirebaseFirestore.compare(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
            if (c != 0) {
                return directions.get(i) == Direction.DESCENDING ? -c : c;
            }
        }
        int c = a.getId().compareTo(b.getId());
        boolean descending = !directions.isEmpty() && directions.get(directions.size() - 1) == Direction.DESCENDING;
        return descending ? -c : c;
    }
}
