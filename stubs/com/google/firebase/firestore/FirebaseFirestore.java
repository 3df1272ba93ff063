// Stand-in for Cloud Firestore: an in-memory document database in one process.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Document path -> fields. A stored map is never changed afterwards: each write stores a new one.
    private final Map<String, Map<String, Object>> docs = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private long lastWriteMicros;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    // Forgets every document and ends every listener, for a clean database in each test.
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.docs.clear();
            for (Watch w : INSTANCE.watches) {
                w.active = false;
            }
            INSTANCE.watches.clear();
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, child(null, collectionPath, false));
    }

    static String child(String parent, String name, boolean document) {
        String kind = document ? "document" : "collection";
        if (name == null) {
            throw new NullPointerException("Provided " + kind + " path must not be null.");
        }
        String path = parent == null ? name : parent + "/" + name;
        String[] parts = path.split("/", -1);
        boolean bad = name.isEmpty() || parts.length % 2 != (document ? 0 : 1);
        for (String part : parts) {
            bad = bad || part.isEmpty();
        }
        if (bad) {
            throw new IllegalArgumentException("Invalid " + kind + " path: '" + path + "'");
        }
        return path;
    }

    // ---- writes

    Task<DocumentReference> add(String collectionPath, Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        write(collectionPath + "/" + id, data, SET);
        return Tasks.forResult(new DocumentReference(this, collectionPath + "/" + id));
    }

    Task<Void> write(String path, Map<String, Object> fields, int mode) {
        synchronized (this) {
            Map<String, Object> old = docs.get(path);
            if (mode == UPDATE && old == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
            }
            if (mode == DELETE) {
                docs.remove(path);
            } else {
                Timestamp now = writeTime();
                Map<String, Object> data = new LinkedHashMap<>();
                // MERGE replaces each given top-level field whole; Firestore's merge also merges
                // nested maps field by field, keeping nested fields the write does not name.
                if (mode != SET && old != null) {
                    data.putAll(old);
                }
                for (Map.Entry<String, Object> e : fields.entrySet()) {
                    Object value = e.getValue();
                    if (value instanceof FieldValue && ((FieldValue) value).delta != null) {
                        value = increment(data.get(e.getKey()), ((FieldValue) value).delta);
                    } else {
                        value = copy(value, now);
                    }
                    data.put(e.getKey(), value);
                }
                docs.put(path, data);
            }
            for (Watch w : watches) {
                refresh(w, path);
            }
        }
        // The write is applied at once and the task is already complete on return; Firestore
        // completes it only when the server confirms the write.
        return Tasks.forResult(null);
    }

    // The write's time; strictly increasing, so writes made in one millisecond still sort in order.
    private Timestamp writeTime() {
        long micros = System.currentTimeMillis() * 1000L;
        if (micros <= lastWriteMicros) {
            micros = lastWriteMicros + 1;
        }
        lastWriteMicros = micros;
        return new Timestamp(Math.floorDiv(micros, 1000000L), (int) Math.floorMod(micros, 1000000L) * 1000);
    }

    private static Object increment(Object old, long n) {
        if (old instanceof Double) {
            return (Double) old + n;
        }
        if (old instanceof Long) {
            // A long sum wraps on overflow here; Firestore caps an integer increment at the
            // largest or smallest long.
            return (Long) old + n;
        }
        return n;
    }

    // Deep copy of a value as stored: whole numbers as Long, floats as Double, Date as Timestamp.
    static Object copy(Object value, Timestamp now) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof FieldValue) {
            FieldValue f = (FieldValue) value;
            // A server timestamp resolves at once to the local write time; by default Firestore's
            // own snapshots read it as null until the server confirms the write.
            return f.delta != null ? f.delta : now;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are turned into strings; Firestore rejects maps whose keys are
                // not strings.
                map.put(String.valueOf(e.getKey()), copy(e.getValue(), now));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(copy(o, now));
            }
            return list;
        }
        // Any other object, such as an instance of a custom class, is kept as is; Firestore
        // instead stores a custom object as a map of its properties.
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyDoc(Map<String, Object> data) {
        return data == null ? null : (Map<String, Object>) copy(data, null);
    }

    // ---- reads

    // The document at path as it stands in data (null: it doesn't exist), in a copy of its own.
    private static DocumentSnapshot snapshot(String path, Map<String, Object> data) {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), copyDoc(data));
    }

    Task<DocumentSnapshot> get(String path) {
        synchronized (this) {
            return Tasks.forResult(snapshot(path, docs.get(path)));
        }
    }

    Task<QuerySnapshot> get(Query query) {
        List<QueryDocumentSnapshot> result;
        synchronized (this) {
            result = run(query);
        }
        return Tasks.forResult(new QuerySnapshot(result, allAdded(result)));
    }

    private List<QueryDocumentSnapshot> run(final Query query) {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        String prefix = query.path + "/";
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            String key = e.getKey();
            if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0) {
                QueryDocumentSnapshot doc = new QueryDocumentSnapshot(key.substring(prefix.length()), copyDoc(e.getValue()));
                if (query.matches(doc)) {
                    out.add(doc);
                }
            }
        }
        Collections.sort(out, new Comparator<QueryDocumentSnapshot>() {
            @Override
            public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                return query.compare(a, b);
            }
        });
        int from = 0;
        while (query.after != null && from < out.size() && query.compare(out.get(from), query.after) <= 0) {
            from++;
        }
        int to = query.limit < 0 ? out.size() : (int) Math.min(out.size(), from + query.limit);
        return new ArrayList<>(out.subList(from, to));
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    // Values of different kinds sort by kind: null, booleans, numbers, timestamps, strings, others.
    static int compare(Object a, Object b) {
        int ka = kind(a), kb = kind(b);
        if (ka != kb) {
            return ka < kb ? -1 : 1;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return ((Long) a).compareTo((Long) b);
            }
            // Double.compare sorts NaN above every number; Firestore sorts NaN below every other
            // number.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp) {
            return ((Timestamp) a).compareTo((Timestamp) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        // Arrays, maps and other values all compare equal here; Firestore orders them further,
        // lists and maps by their contents.
        return 0;
    }

    private static int kind(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return 1;
        }
        if (v instanceof Number) {
            return 2;
        }
        if (v instanceof Timestamp) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    // ---- listeners

    private class Watch implements ListenerRegistration {
        Query query;
        String path;
        EventListener<QuerySnapshot> queryListener;
        EventListener<DocumentSnapshot> docListener;
        volatile boolean active = true;
        List<QueryDocumentSnapshot> shown;
        Map<String, Object> shownData;

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                active = false;
                watches.remove(this);
            }
        }
    }

    ListenerRegistration listen(Query query, String path, EventListener<QuerySnapshot> queryListener,
                                EventListener<DocumentSnapshot> docListener) {
        final Watch w = new Watch();
        w.query = query;
        w.path = path;
        w.queryListener = queryListener;
        w.docListener = docListener;
        synchronized (this) {
            watches.add(w);
            if (query != null) {
                w.shown = run(query);
                post(w, new QuerySnapshot(w.shown, allAdded(w.shown)), null);
            } else {
                w.shownData = docs.get(path);
                post(w, null, snapshot(path, w.shownData));
            }
        }
        return w;
    }

    // Called under the lock after a write to changedPath.
    private void refresh(Watch w, String changedPath) {
        if (w.query == null) {
            Map<String, Object> data = docs.get(changedPath);
            if (w.path.equals(changedPath) && (data == null ? w.shownData != null : !data.equals(w.shownData))) {
                w.shownData = data;
                post(w, null, snapshot(changedPath, data));
            }
            return;
        }
        if (!changedPath.substring(0, changedPath.lastIndexOf('/')).equals(w.query.path)) {
            return;
        }
        List<QueryDocumentSnapshot> now = run(w.query);
        List<DocumentChange> changes = diff(w.query, w.shown, now);
        if (!changes.isEmpty()) {
            w.shown = now;
            post(w, new QuerySnapshot(now, changes), null);
        }
    }

    private static List<DocumentChange> allAdded(List<QueryDocumentSnapshot> docs) {
        List<DocumentChange> changes = new ArrayList<>();
        for (int i = 0; i < docs.size(); i++) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, docs.get(i), -1, i));
        }
        return changes;
    }

    // Removals first, then additions, then modifications; each index is taken in the list as the
    // earlier changes left it, so applying the changes in order turns the old list into the new one.
    private static List<DocumentChange> diff(Query query, List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> oldById = new HashMap<>();
        Map<String, QueryDocumentSnapshot> newById = new HashMap<>();
        for (QueryDocumentSnapshot d : before) {
            oldById.put(d.getId(), d);
        }
        for (QueryDocumentSnapshot d : after) {
            newById.put(d.getId(), d);
        }
        List<QueryDocumentSnapshot> list = new ArrayList<>(before);
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot d : before) {
            if (!newById.containsKey(d.getId())) {
                int i = indexOf(list, d.getId());
                list.remove(i);
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, d, i, -1));
            }
        }
        for (QueryDocumentSnapshot d : after) {
            if (!oldById.containsKey(d.getId())) {
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, d, -1, insert(query, list, d)));
            }
        }
        for (QueryDocumentSnapshot d : after) {
            QueryDocumentSnapshot old = oldById.get(d.getId());
            if (old != null && !old.data.equals(d.data)) {
                int i = indexOf(list, d.getId());
                list.remove(i);
                changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d, i, insert(query, list, d)));
            }
        }
        return changes;
    }

    private static int indexOf(List<QueryDocumentSnapshot> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static int insert(Query query, List<QueryDocumentSnapshot> list, QueryDocumentSnapshot d) {
        int i = 0;
        while (i < list.size() && query.compare(list.get(i), d) < 0) {
            i++;
        }
        list.add(i, d);
        return i;
    }

    private void post(final Watch w, final QuerySnapshot querySnapshot, final DocumentSnapshot docSnapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!w.active) {
                    return;
                }
                if (querySnapshot != null) {
                    w.queryListener.onEvent(querySnapshot, null);
                } else {
                    w.docListener.onEvent(docSnapshot, null);
                }
            }
        });
    }
}
