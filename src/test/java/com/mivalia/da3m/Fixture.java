/*
 * Prepares the device, the signed-in user and the Firestore data that the activity tests start
 * from, and reads documents, preferences and views back for their assertions. reset runs first in
 * each test. signIn writes the user both to users/{uid} and to the default preferences, and
 * otherUser, post and comment seed further documents. Paths given to ref, doc and docs alternate
 * collection and document segments. The helpers that return ids or snapshots call getResult() on
 * their task at once, so they rely on the task being complete when the call returns.
 */
package com.mivalia.da3m;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared by the job tests: a clean app on a device, a signed-in user and seeded data.
 */
final class Fixture {

    private Fixture() {
    }

    static void reset() {
        FirebaseFirestore.resetForTests();
        FirebaseAuth.resetForTests();
        FirebaseInstanceId.resetForTests();
        MobileAds.resetForTests();
        ChatActivity.isForegrounded = false;
        // The ANDROID_ID "test-device" is the key that MainActivityTest uses for its device_id
        // document.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        // With a spoken-feedback service on, snackbars come and go without animations, which
        // don't run here.
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(new AccessibilityServiceInfo()));
    }

    /**
     * Takes alternating keys and values: fields("kick_below", 21, "force", true) gives two
     * entries. An odd count throws ArrayIndexOutOfBoundsException, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    static SharedPreferences prefs() {
        // These are the application's default preferences, which the tests read for "coins",
        // "reputation" and the like.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs the main-looper tasks that are due now; delayed tasks wait until the clock is
        // advanced, as pullToRefresh does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar on screen. */
    static String snackbar(Activity activity) {
        // Idles first so that a snackbar posted by a finished task is on screen; if no snackbar is
        // shown, findViewById returns null and this throws NullPointerException.
        idle();
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Pulls a SwipeRefreshLayout down: runs what it calls once a pull is released (its spinner
     * animation doesn't run here), then lets the app's delay pass.
     */
    static void pullToRefresh(Activity activity, int id) throws Exception {
        // Reads the private listener field by reflection, and throws NoSuchFieldException if
        // SwipeRefreshLayout has no field of that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(id))).onRefresh();
        // One second of main-looper time passes, so tasks posted with a delay of up to one second
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Signs up and in with users/{uid} and the preferences as RegisterActivity writes them; today's
     * daily reward is already taken.
     */
    static String signIn(String name, String gender, int coins, int reputation) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(name + "@example.com", "secret");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("full_name", name);
        user.put("gender", gender);
        user.put("age", 30);
        user.put("coins", coins);
        user.put("reputation", reputation);
        user.put("rank", 0);
        // users/{uid} and the preferences get the same values, so the app sees the same user
        // whichever one it reads.
        db().collection("users").document(uid).set(user);
        // Setting lastTimeRewarded to now keeps the daily reward from firing; a test that wants
        // the reward sets it to 0.
        prefs().edit().putString("full_name", name).putString("gender", gender).putInt("age", 30)
                .putInt("coins", coins).putInt("reputation", reputation).putInt("rank", 0)
                .putLong("lastTimeRewarded", System.currentTimeMillis()).apply();
        return uid;
    }

    /** Another user's users/{id} document. */
    static String otherUser(String name, String gender) {
        Map<String, Object> user = new HashMap<>();
        user.put("full_name", name);
        user.put("gender", gender);
        user.put("coins", 10);
        user.put("reputation", 0);
        // Returns the generated id; unlike the signIn document, this one has no age, rank or
        // preferences.
        return db().collection("users").add(user).getResult().getId();
    }

    /** A post as HomeFragment writes it, minutesAgo old. */
    static String post(String userId, String text, String category, String gender, int reports, int minutesAgo) {
        Map<String, Object> post = new HashMap<>();
        post.put("post", text);
        post.put("user_id", userId);
        post.put("full_name", "Poster");
        post.put("gender", gender);
        // minutesAgo * 60000L is computed as a long; a minutesAgo of 3 gives a timestamp 180000 ms
        // before now.
        post.put("timestamp", new Timestamp(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        post.put("deleted", false);
        post.put("reports", reports);
        post.put("rewards", 5);
        post.put("category", category);
        post.put("not_seen", 0);
        post.put("reputation", 0);
        // add picks the id, then set rewrites the same map with post_id added, so post_id equals
        // the document id.
        String id = db().collection("posts").add(post).getResult().getId();
        post.put("post_id", id);
        db().collection("posts").document(id).set(post);
        return id;
    }

    /** A reply as PostRecyclerAdapter writes it. */
    static String comment(String postId, String userId, String text, String gender, int reputation) {
        Map<String, Object> comment = new HashMap<>();
        comment.put("gender", gender);
        comment.put("comment", text);
        // Copies the post text from posts/{postId}, so that post must already exist.
        comment.put("post", doc("posts/" + postId).getString("post"));
        comment.put("user_id", userId);
        comment.put("user_name", "Commenter");
        comment.put("timestamp", Timestamp.now());
        comment.put("comment_id", "");
        comment.put("post_id", postId);
        comment.put("rewarded", false);
        comment.put("reputation", reputation);
        return db().collection("posts").document(postId).collection("comments").add(comment).getResult().getId();
    }

    /** The document at a path such as "users/{uid}/messages/{conv_id}". */
    static DocumentReference ref(String path) {
        // Segments alternate collection and document: "users/u/posts/p" becomes users/u and then
        // posts/p. An odd number of segments throws ArrayIndexOutOfBoundsException.
        String[] parts = path.split("/");
        DocumentReference ref = db().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            ref = ref.collection(parts[i]).document(parts[i + 1]);
        }
        return ref;
    }

    static DocumentSnapshot doc(String path) {
        return ref(path).get().getResult();
    }

    /** The documents of a collection at a path such as "posts" or "posts/{id}/comments". */
    static List<DocumentSnapshot> docs(String path) {
        // Without a slash the path is a top-level collection: "posts" reads posts directly, while
        // "posts/abc/comments" reads comments under the document posts/abc.
        int cut = path.lastIndexOf('/');
        return (cut < 0 ? db().collection(path) : ref(path.substring(0, cut)).collection(path.substring(cut + 1)))
                .get().getResult().getDocuments();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The resource id of the drawable an ImageView shows. */
    static int drawable(View parent, int id) {
        // Returns the id of the resource the drawable was created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        // setup drives the activity through create, start and resume to visible; the idle then
        // runs what it posted, so tests can assert right after.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }
}
