/*
 * Robolectric tests for the conversation list in MainActivity's messages tab and for ChatActivity.
 * Each seeded conversation has three parts: a message under messages/{id}/messages and two summary
 * documents, one under each user's messages subcollection. The two summaries match except for
 * not_seen, user_id and gender. Tests change summaries through ref(...).update and call idle so
 * that listeners deliver the change before asserting on list rows, the toolbar, dialogs, the
 * vibrator, the clipboard and stored documents. "me" is the signed-in user and "peer" the other
 * party.
 */
package com.mivalia.da3m;

import static com.mivalia.da3m.Fixture.db;
import static com.mivalia.da3m.Fixture.doc;
import static com.mivalia.da3m.Fixture.docs;
import static com.mivalia.da3m.Fixture.fields;
import static com.mivalia.da3m.Fixture.idle;
import static com.mivalia.da3m.Fixture.launch;
import static com.mivalia.da3m.Fixture.otherUser;
import static com.mivalia.da3m.Fixture.ref;
import static com.mivalia.da3m.Fixture.signIn;
import static com.mivalia.da3m.Fixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.mivalia.da3m.adapters.FriendsRecyclerAdapter;
import com.mivalia.da3m.models.Friend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Used to read string resources and to get the Vibrator and ClipboardManager system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private String me;
    private String peer;
    /**
     * Set by chat() so a test can drive the chat screen's lifecycle, for example pause and stop.
     */
    private ActivityController<ChatActivity> controller;

    /**
     * Resets Fixture first, then signs in "Sam" as me and creates "Lea" as peer; both values are
     * uids.
     */
    @Before
    public void setUp() {
        Fixture.reset();
        me = signIn("Sam", "Male", 10, 0);
        peer = otherUser("Lea", "Female");
    }

    /**
     * Whole seconds with no nanos. For example, 7 gives now minus 420 seconds. The 60L keeps the
     * multiplication in long.
     */
    private static Timestamp ago(int minutes) {
        return new Timestamp(System.currentTimeMillis() / 1000 - minutes * 60L, 0);
    }

    /** Conversation c{minutesAgo} as CommentRecyclerAdapter's message request writes it; the peer asked. */
    private String conv(int minutesAgo) {
        // The id and text carry the age, so conv(5) makes "c5" with the message "Hi 5", and rows
        // can be recognized by their text.
        String id = "c" + minutesAgo;
        Timestamp t = ago(minutesAgo);
        say(id, "Hi " + minutesAgo, minutesAgo);
        // My summary: user_id and gender describe the peer, the peer sent the last message and
        // started the chat, and not_seen is 1 for that unread message.
        Map<String, Object> s = fields("timestamp", t, "last_message", "Hi " + minutesAgo, "user_id", peer,
                "online", false, "last_seen", t, "conv_id", id, "nick_name", "Anonymous", "gender", "Female",
                "is_typing", false, "deleted", false, "last_message_sender", peer, "conv_starter", peer,
                "not_seen", 1, "post", "The post", "comment", "The reply");
        ref(mine(id)).set(s);
        // putAll overwrites only three keys to build the peer's copy: not_seen 0, user_id me,
        // gender Male. All other fields, including last_message_sender, stay the same.
        s.putAll(fields("not_seen", 0, "user_id", me, "gender", "Male"));
        ref(peers(id)).set(s);
        return id;
    }

    /**
     * Adds one message from peer to me, under an automatically generated id, to the conversation's
     * messages subcollection.
     */
    private void say(String id, String text, int minutesAgo) {
        db().collection("messages").document(id).collection("messages").add(fields("from", peer, "to", me,
                "message", text, "gender", "Female", "timestamp", ago(minutesAgo), "conv_id", id));
    }

    private String mine(String id) {
        return "users/" + me + "/messages/" + id;
    }

    private String peers(String id) {
        return "users/" + peer + "/messages/" + id;
    }

    /**
     * The adapter's item count, which includes rows that are not laid out.
     */
    private static int size(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static int vis(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    /**
     * findViewHolderForAdapterPosition gives null for rows not laid out, so the method scrolls and
     * idles first. Scrolling to the last row also triggers the next page.
     */
    private static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String last(RecyclerView list, int i) {
        return text(row(list, i), R.id.friend_list_item_last_message);
    }

    /**
     * Each call launches a new MainActivity, so the list loads again from the current documents.
     */
    private static RecyclerView friends() {
        return launch(MainActivity.class, new Intent()).findViewById(R.id.fragment_messages_recycler_view);
    }

    /**
     * setup runs create, start and resume with the peer and conversation ids as extras.
     */
    private View chat(String id) {
        Intent intent = new Intent().putExtra("user_id", peer).putExtra("conv_id", id);
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller.get().getWindow().getDecorView();
    }

    private static void send(View chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText(text);
        chat.findViewById(R.id.chat_send_message).performClick();
        idle();
    }

    /**
     * With 26 conversations, the first page holds the newest 15 (c1 to c15). Reaching row 14 loads
     * the next ten (c16 to c25), giving 25. c0 then arrives live at the top. After it is deleted,
     * the ids c1 to c25 must each appear exactly once, even though c15 falls back into the first
     * page's range.
     */
    @Test
    public void conversationsShowHolderWhileEmptyThenNewestFifteenAndTenMoreAtTheEnd() {
        assertEquals(View.VISIBLE, vis((View) friends().getParent(), R.id.fragment_messages_view_holder));
        for (int i = 1; i <= 26; i++) {
            conv(i);
        }
        RecyclerView list = friends();
        assertEquals(15, size(list));
        assertEquals(View.GONE, vis((View) list.getParent(), R.id.fragment_messages_view_holder));
        assertEquals("Hi 1", last(list, 0));
        assertEquals("Hi 15", last(list, 14)); // scrolled to the end
        assertEquals(25, size(list));

        conv(0); // arrives while the tab is open
        idle();
        assertEquals("Hi 0", last(list, 0));
        row(list, 0).findViewById(R.id.friend_list_item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(); // c15 enters the first page again
        Set<String> ids = new HashSet<>();
        for (Friend friend : ((FriendsRecyclerAdapter) list.getAdapter()).friendList) {
            assertTrue(friend.getConv_id(), ids.add(friend.getConv_id()));
        }
        assertEquals(25, ids.size());

        // A summary without a conv_id on the second page is skipped there too.
        ref(mine("x")).set(fields("timestamp", ago(20), "last_message", "Hi", "user_id", peer));
        idle();
        ref(mine("x")).update(fields("last_message", "Hello"));
        idle();
        assertEquals(25, size(list));
    }

    /**
     * Each update sets timestamp to now, so the changed conversation becomes row 0. Only a message
     * whose last_message_sender is the peer starts vibration.
     */
    @Test
    public void newMessageMovesToTopAndVibratesOnlyWhenFromThePeer() {
        conv(10);
        conv(30);
        conv(40);
        RecyclerView list = friends();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        ref(mine("c30")).update(fields("last_message", "Mine", "last_message_sender", me, "timestamp", ago(0)));
        idle();
        assertEquals("Mine", last(list, 0));
        assertFalse(shadowOf(vibrator).isVibrating());

        ref(mine("c40")).update(fields("last_message", "Yours", "last_message_sender", peer, "timestamp", ago(0)));
        idle();
        assertEquals("Yours", last(list, 0));
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    /**
     * c1 is newer than c2, so c1 is row 0. Typing replaces the last message text, online shows the
     * dot, and an unread count of 3 is shown. c2, with not_seen 0 and online false, hides the dot
     * (GONE) and the badge (INVISIBLE).
     */
    @Test
    public void rowShowsTypingOnlineAndUnreadAndTapOpensTheChat() {
        String id = conv(1);
        ref(mine(conv(2))).update(fields("not_seen", 0));
        ref(mine(id)).update(fields("is_typing", true, "online", true, "not_seen", 3));
        RecyclerView list = friends();
        View busy = row(list, 0);
        assertEquals(app.getString(R.string.typing), last(list, 0));
        assertEquals(View.VISIBLE, vis(busy, R.id.friend_list_item_online));
        assertEquals("3", text(busy, R.id.friend_list_item_not_seen));
        View quiet = row(list, 1);
        assertEquals(View.GONE, vis(quiet, R.id.friend_list_item_online));
        assertEquals(View.INVISIBLE, vis(quiet, R.id.friend_list_item_not_seen));

        // Tapping a row starts ChatActivity with the peer's id, the conversation id and the unread
        // count as extras.
        row(list, 0).findViewById(R.id.friend_list_item_root).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(peer, started.getStringExtra("user_id"));
        assertEquals(id, started.getStringExtra("conv_id"));
        assertEquals(3, started.getIntExtra("not_seen", -1));
    }

    /**
     * Confirming a delete removes the row locally before the backend answers, and then deletes my
     * summary and sets deleted true on the peer's.
     */
    @Test
    public void deleteRemovesOwnSummaryAndFlagsThePeers() {
        String id = conv(1);
        conv(2);
        RecyclerView list = friends();
        row(list, 0).findViewById(R.id.friend_list_item_delete).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runOneTask runs only the queued click. The measure and layout below then redraw the list
        // without idle, so the backend's answer has not arrived when row 0 is checked.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog's click alone, before the server answers
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals("Hi 2", text(list.getChildAt(0), R.id.friend_list_item_last_message));
        idle();
        assertFalse(doc(mine(id)).exists());
        assertEquals(Boolean.TRUE, doc(peers(id)).getBoolean("deleted"));
    }

    /**
     * Text of only spaces sets a field error and writes nothing, so the message count stays at the
     * one seeded message.
     */
    @Test
    public void sendWritesMessageAndBothSummariesButRefusesEmptyText() {
        String id = conv(5);
        View chat = chat(id);
        send(chat, "   ");
        assertEquals(app.getString(R.string.error_empty_message),
                ((EditText) chat.findViewById(R.id.chat_edit_text)).getError().toString());
        assertEquals(1, docs("messages/" + id + "/messages").size());

        // The text is stored trimmed in both summaries, and the peer's not_seen goes from 0 to 1.
        send(chat, " Hello there ");
        assertEquals(2, size((RecyclerView) chat.findViewById(R.id.chat_recycler_view)));
        assertEquals("Hello there", doc(mine(id)).getString("last_message"));
        assertEquals("Hello there", doc(peers(id)).getString("last_message"));
        assertEquals(1L, (long) doc(peers(id)).getLong("not_seen"));
        // My summary holds the peer's online flag. With the peer online, sending "Hey" leaves the
        // peer's not_seen at 1 instead of raising it to 2.
        ref(mine(id)).update(fields("online", true));
        idle();
        send(chat, "Hey");
        assertEquals("Hey", doc(peers(id)).getString("last_message"));
        assertEquals(1L, (long) doc(peers(id)).getLong("not_seen"));
    }

    /**
     * There are 25 messages: M1 to M24, sent 1 to 24 minutes ago, plus "Hi 100". The chat shows
     * the newest ten, M1 to M10. Reaching the top twice before the older page arrives must request
     * only one more page, giving 20 rather than 30. Position 0 is the newest message, so M10 is at
     * 9 and M20 at 19.
     */
    @Test
    public void chatShowsNewestTenThenOlderTenOnScrollingUp() {
        String id = conv(100);
        for (int i = 1; i <= 24; i++) {
            say(id, "M" + i, i);
        }
        RecyclerView list = chat(id).findViewById(R.id.chat_recycler_view);
        assertEquals(10, size(list));
        list.scrollBy(0, -100000); // the top, twice before the older page has come
        list.scrollBy(0, 100);
        list.scrollBy(0, -100000);
        idle();
        assertEquals(20, size(list));
        assertEquals("M10", text(row(list, 9), R.id.message_list_item_message));
        assertEquals("M20", text(row(list, 19), R.id.message_list_item_message));
    }

    /**
     * The message just sent is row 0 and right-aligned; the peer's "Hi 5" is row 1. A long press
     * on it copies that text and shows the copied toast.
     */
    @Test
    public void ownMessagesAreRightAlignedAndLongPressCopies() {
        View chat = chat(conv(5));
        send(chat, "Mine");
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        assertTrue(rightAligned(row(list, 0)));
        assertFalse(rightAligned(row(list, 1)));
        row(list, 1).findViewById(R.id.message_list_item_message).performLongClick();
        assertEquals("Hi 5", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.message_copied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * getRule returns 0 when the rule is not set on the layout params.
     */
    private static boolean rightAligned(View row) {
        return ((RelativeLayout.LayoutParams) row.findViewById(R.id.message_list_item_message_container)
                .getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0;
    }

    /**
     * The nickname " Lea " is saved trimmed to my summary and shown in the toolbar. The about
     * button shows the summary's post and comment in a dialog, and shows the no_chat_origin toast
     * once comment is null.
     */
    @Test
    public void toolbarSavesNickNameAndShowsChatOriginOrToast() {
        String id = conv(5);
        View chat = chat(id);
        chat.findViewById(R.id.chat_toolbar_edit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.unlimited_dialog_edit_text)).setText(" Lea ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Lea", doc(mine(id)).getString("nick_name"));
        assertEquals("Lea", text(chat, R.id.chat_toolbar_name));

        chat.findViewById(R.id.chat_toolbar_about).performClick();
        idle();
        View origin = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("The post", text(origin, R.id.chat_origin_post));
        assertEquals("The reply", text(origin, R.id.chat_origin_comment));
        ref(mine(id)).update(fields("comment", null));
        chat.findViewById(R.id.chat_toolbar_about).performClick();
        idle();
        assertEquals(app.getString(R.string.no_chat_origin), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The toolbar state prefers typing, then online, then the last seen time. A last_seen 7
     * minutes ago gives the minutes-ago string with 7, the same text GetTimeAgo produces for a
     * 7-minute gap.
     */
    @Test
    public void toolbarStateShowsTypingThenOnlineThenLastSeen() {
        String id = conv(5);
        View chat = chat(id);
        ref(mine(id)).update(fields("is_typing", true, "online", true));
        idle();
        assertEquals(app.getString(R.string.typing), text(chat, R.id.chat_toolbar_state));
        ref(mine(id)).update(fields("is_typing", false));
        idle();
        assertEquals(app.getString(R.string.online), text(chat, R.id.chat_toolbar_state));
        ref(mine(id)).update(fields("online", false, "last_seen", ago(7)));
        idle();
        assertEquals(app.getString(R.string.time_minutes_ago, 7), text(chat, R.id.chat_toolbar_state));
    }

    @Test
    public void missingIdsFinishAndDeletedChatHidesTheInput() {
        // Only create runs, with no extras; the activity finishes at once and shows the
        // conv_no_exist toast.
        assertTrue(Robolectric.buildActivity(ChatActivity.class, new Intent()).create().get().isFinishing());
        assertEquals(app.getString(R.string.conv_no_exist), ShadowToast.getTextOfLatestToast());

        String id = conv(5);
        ref(mine(id)).update(fields("deleted", true));
        View chat = chat(id);
        // A summary flagged deleted hides the input and send button (INVISIBLE, not GONE) and
        // shows the deleted note.
        assertEquals(View.INVISIBLE, vis(chat, R.id.chat_edit_text));
        assertEquals(View.INVISIBLE, vis(chat, R.id.chat_send_message));
        assertEquals(View.VISIBLE, vis(chat, R.id.chat_bottom_deleted_note));
    }

    /**
     * Resuming sets online true on the peer's copy of the summary and resets my not_seen from 1 to
     * 0. Stopping sets the peer's copy back to offline.
     */
    @Test
    public void resumeMarksOnlineAndResetsUnreadAndStopMarksOffline() {
        String id = conv(5);
        chat(id);
        assertEquals(Boolean.TRUE, doc(peers(id)).getBoolean("online"));
        assertEquals(0L, (long) doc(mine(id)).getLong("not_seen"));
        controller.pause().stop();
        idle();
        assertEquals(Boolean.FALSE, doc(peers(id)).getBoolean("online"));
    }
}
