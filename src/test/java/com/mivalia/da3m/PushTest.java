/*
 * Robolectric tests feed RemoteMessages built from FCM notification keys and data pairs to
 * MyFirebaseMessagingService.onMessageReceived. They check the notifications Robolectric's
 * NotificationManager holds, the activity each content intent opens with its extras, and the
 * vibration time. Later checks in a test search the list by title or post id instead of taking the
 * first entry, because receive returns every notification shown so far.
 */
package com.mivalia.da3m;

import static com.mivalia.da3m.Fixture.idle;
import static com.mivalia.da3m.Fixture.post;
import static com.mivalia.da3m.Fixture.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Application used to reach system services, strings and the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixture.reset();
    }

    /**
     * Arguments alternate key and value, so an odd count throws on the last key; the gcm.n. keys
     * give every message a notification body, and click_action is passed as one of the pairs.
     */
    private static RemoteMessage push(String... dataKeysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "You have news");
        for (int i = 0; i < dataKeysAndValues.length; i += 2) {
            bundle.putString(dataKeysAndValues[i], dataKeysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** Delivers pushes to one service and returns the notifications shown so far. */
    private List<Notification> receive(RemoteMessage... pushes) {
        // Each call builds a new service, while the notifications it shows stay in the shared
        // NotificationManager.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (RemoteMessage push : pushes) {
            service.onMessageReceived(push);
        }
        idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<Notification> receive(String... dataKeysAndValues) {
        return receive(push(dataKeysAndValues));
    }

    private Intent opened(Notification notification) {
        // Reads the intent saved in the notification's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String target(Intent intent) {
        // Resolving through the package manager also works for an intent that names only an
        // action, and gives the activity that would open.
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    private long vibration() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void commentPushOpensThePost() {
        // The push carries only the post id, yet the intent holds the post text, so the service
        // reads it from this post.
        String uid = signIn("Sam", "Male", 10, 0);
        String postId = post(uid, "Exams stress me", "Education", "Male", 0, 5);
        String[] comment = {"type", "comment", "post_id", postId, "commenter_gender", "Female",
                "gcm.n.click_action", "com.mivalia.da3m.OPEN_POST"};
        List<Notification> shown = receive(comment);
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.new_comment), shadowOf(shown.get(0)).getContentTitle().toString());
        Intent intent = opened(shown.get(0));
        assertEquals(ViewCommentActivity.class.getName(), target(intent));
        assertEquals(postId, intent.getStringExtra("post_id"));
        assertEquals("Exams stress me", intent.getStringExtra("post"));
        assertTrue(intent.getBooleanExtra("foregroundNoti", false));

        // A chat push that comes while the post is still being read leaves this notification as it is.
        comment[3] = post(uid, "Lonely", "Social", "Male", 0, 1);
        // Both pushes go to one service; the loop then picks out the comment notification for the
        // new post among all shown so far.
        shown = receive(push(comment), push("type", "new_message", "sender_gender", "Male", "user_id", "peer",
                "conv_id", "conv1", "gcm.n.click_action", "com.mivalia.da3m.OPEN_CHAT"));
        intent = null;
        for (Notification notification : shown) {
            if (app.getString(R.string.new_comment).equals(shadowOf(notification).getContentTitle().toString())
                    && comment[3].equals(opened(notification).getStringExtra("post_id"))) {
                intent = opened(notification);
            }
        }
        assertEquals(ViewCommentActivity.class.getName(), target(intent));
        assertEquals("Lonely", intent.getStringExtra("post"));
    }

    @Test
    public void newMessagePushOpensTheChatUnlessAChatIsInFront() {
        signIn("Sam", "Male", 10, 0);
        // With the static isForegrounded flag set, the new-message push shows nothing; after
        // clearing it the same push opens the chat with peer and conv1.
        ChatActivity.isForegrounded = true;
        String[] push = {"type", "new_message", "sender_gender", "Female", "user_id", "peer", "conv_id", "conv1",
                "gcm.n.click_action", "com.mivalia.da3m.OPEN_CHAT"};
        assertEquals(0, receive(push).size());

        ChatActivity.isForegrounded = false;
        List<Notification> shown = receive(push);
        assertEquals(1, shown.size());
        Intent intent = opened(shown.get(0));
        assertEquals(ChatActivity.class.getName(), target(intent));
        assertEquals("peer", intent.getStringExtra("user_id"));
        assertEquals("conv1", intent.getStringExtra("conv_id"));
    }

    @Test
    public void rewardAndConsolePushesOpenMainAndVibrate() {
        // A reward push opens MainActivity and vibrates for 100 ms.
        List<Notification> shown = receive("type", "reward_notification");
        assertEquals(app.getString(R.string.reward_noti), shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(), opened(shown.get(0)).getComponent().getClassName());
        assertEquals(100, vibration());

        // A console push takes its title and body from the data, and its intent keeps type and
        // body as extras.
        shown = receive("type", "console", "title", "Maintenance", "body", "Back at noon");
        // The reward notification is still listed, so the console one is picked by its title.
        Intent intent = null;
        for (Notification notification : shown) {
            if ("Maintenance".equals(shadowOf(notification).getContentTitle().toString())) {
                intent = opened(notification);
            }
        }
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("console", intent.getStringExtra("type"));
        assertEquals("Back at noon", intent.getStringExtra("body"));
    }
}
