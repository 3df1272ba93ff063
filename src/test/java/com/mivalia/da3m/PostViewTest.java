/*
 * Robolectric tests drive the post screen of ViewCommentActivity against Firestore documents
 * reached through Fixture. setUp signs in one user who owns a post and creates a second user who
 * writes the comments. Each test writes documents, opens the activity with or without header
 * extras, then clicks rows, dialog buttons or views. It then checks the documents, snackbars,
 * toasts and started intents that follow. The helpers share the field a, which open replaces, so
 * every lookup after a second open goes to the newest activity; click always acts on the top row,
 * which holds the newest comment.
 */
package com.mivalia.da3m;

import static com.mivalia.da3m.Fixture.comment;
import static com.mivalia.da3m.Fixture.db;
import static com.mivalia.da3m.Fixture.doc;
import static com.mivalia.da3m.Fixture.docs;
import static com.mivalia.da3m.Fixture.drawable;
import static com.mivalia.da3m.Fixture.fields;
import static com.mivalia.da3m.Fixture.idle;
import static com.mivalia.da3m.Fixture.otherUser;
import static com.mivalia.da3m.Fixture.post;
import static com.mivalia.da3m.Fixture.prefs;
import static com.mivalia.da3m.Fixture.ref;
import static com.mivalia.da3m.Fixture.signIn;
import static com.mivalia.da3m.Fixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PostViewTest {

    /**
     * POS and NEG are the dialog buttons that press clicks.
     */
    private static final int POS = DialogInterface.BUTTON_POSITIVE;
    private static final int NEG = DialogInterface.BUTTON_NEGATIVE;
    /**
     * FLAG, REWARD and IMAGE are the flag, coin and message-request controls inside a comment row,
     * used with click.
     */
    private static final int FLAG = R.id.comment_list_item_flag;
    private static final int REWARD = R.id.comment_list_item_reward;
    private static final int IMAGE = R.id.comment_list_item_image;
    /**
     * me owns the post and is signed in; them writes the comments most tests act on, so rewards,
     * reports and message requests go from me to them.
     */
    private String me;
    private String them;
    /**
     * postId is the post's document id and post its full path under posts, for use with doc, ref
     * and num.
     */
    private String postId;
    private String post;
    private ActivityController<ViewCommentActivity> controller;
    private ViewCommentActivity a;

    @Before
    public void setUp() {
        Fixture.reset();
        // me starts with 10 coins, the value the own-comment test reads back unchanged from
        // users/me.
        me = signIn("Sam", "Male", 10, 0);
        them = otherUser("Ria", "Female");
        // The post belongs to me and has a rewards count of 5, which the own-comment test reads
        // back and the reward test expects to drop to 4.
        postId = post(me, "Hard day", "Family", "Female", 0, 5);
        post = "posts/" + postId;
    }

    private void open(boolean extras) {
        // Only post_id is always sent; with extras the header text, gender and time label come
        // from the intent, and without them the activity must read the post document, as the
        // second test checks.
        Intent intent = new Intent().putExtra("post_id", postId);
        if (extras) {
            intent.putExtra("post", "Hard day").putExtra("gender", "Female").putExtra("dateString", "5 min");
        }
        // setup() takes the activity through create, start and resume, and idle() runs before the
        // activity is read.
        controller = Robolectric.buildActivity(ViewCommentActivity.class, intent).setup();
        idle();
        a = controller.get();
    }

    /**
     * RecyclerView creates no child rows until it is measured and laid out, so each call lays the
     * list out at a fixed 1080 px width; the height spec 0 is an UNSPECIFIED measure, so the list
     * takes the height its rows need.
     */
    private View row(int i) {
        RecyclerView list = a.findViewById(R.id.view_comment_post_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Layout runs on every call, so a row read after new data shows the current binding;
        // getChildAt returns null for an index with no row.
        return list.getChildAt(i);
    }

    private void click(int id) {
        // Always row 0, which is the newest comment in these tests; idle follows so the click's
        // work has run before assertions.
        row(0).findViewById(id).performClick();
        idle();
    }

    private static void press(int button) {
        // Acts on whichever dialog was shown last; with none shown getLatestAlertDialog returns
        // null and this throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private String said(int i) {
        return text(row(i), R.id.comment_list_item_comment);
    }

    private String screen(int id) {
        // Searches from the decor view so header views outside the list are found.
        return text(a.getWindow().getDecorView(), id);
    }

    private void assertSnack(int message) {
        assertEquals(a.getString(message), Fixture.snackbar(a));
    }

    /**
     * For clicks that must be refused before any dialog opens; a dialog left from earlier steps in
     * the same test would fail the null check.
     */
    private void assertNoDialogAndSnack(int message) {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertSnack(message);
    }

    private String theirs(String text) {
        // Adds a comment by them with reputation 0, the last argument, as the rank-badge test
        // shows, and returns its id; comments added after open reach the screen once idle runs.
        return comment(postId, them, text, "Female", 0);
    }

    /**
     * The text goes in exactly as given, so any trimming is the activity's, which the tests check
     * with " Thanks " and an all-space message.
     */
    private static void send(String message) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.unlimited_dialog_edit_text)).setText(message);
        press(POS);
    }

    /**
     * getLong returns a boxed Long unboxed here, so the field must exist on the document or this
     * throws a NullPointerException.
     */
    private static long num(String path, String field) {
        return doc(path).getLong(field);
    }

    @Test
    public void postFromExtrasShowsCountsNewestCommentsFirstLiveCommentsAndBanner() {
        // not_seen starts at 3 so the test can see the owner's visit set it back to 0.
        ref(post).update(fields("not_seen", 3));
        // Two happy and one sad reaction, with no angry, give the header counts 2, 1 and 0.
        for (String r : new String[] {"happy", "happy", "sad"}) {
            db().collection("posts").document(postId).collection("reactions").add(fields("reaction", r));
        }
        // Back-dating Older by 60 seconds puts it below Newer, so the list order shows newest
        // first.
        String old = theirs("Older");
        ref(post + "/comments/" + old).update(fields("timestamp",
                new Timestamp(new Date(System.currentTimeMillis() - 60000))));
        // admin makes Newer show the da3m_team name, and rewarded lets the coin icon of that row
        // be checked.
        ref(post + "/comments/" + theirs("Newer")).update(fields("admin", true, "rewarded", true));
        open(true);

        assertEquals("Hard day", screen(R.id.view_comment_post_post));
        assertEquals("5 min", screen(R.id.view_comment_post_time_stamp));
        assertEquals(R.drawable.ic_female, drawable(a.getWindow().getDecorView(), R.id.view_comment_post_image));
        // Happy, sad, angry and comment counts joined by spaces: 2, 1, 0 from the reactions and 2
        // from the two comments.
        assertEquals("2 1 0 2", screen(R.id.view_comment_post_happy) + " " + screen(R.id.view_comment_post_sad) + " "
                + screen(R.id.view_comment_post_angry) + " " + screen(R.id.view_comment_post_comment));
        assertEquals("Newer", said(0));
        assertEquals("Older", said(1));
        // With extras the card holder stays hidden; the no-extras test sees it shown.
        assertFalse(a.findViewById(R.id.view_comment_card_view_holder).isShown());
        assertEquals(0L, num(post, "not_seen"));

        // Added after opening, so it only shows if the activity keeps listening for new comments.
        theirs("Live one");
        idle();
        assertEquals("Live one", said(0));
        // The new row may reuse the team's rewarded row.
        assertEquals("", text(row(0), R.id.comment_list_item_username));
        // The rewarded flag belongs to the team row, now at index 1, so the live row shows the off
        // coin.
        assertEquals(R.drawable.ic_coin_off, drawable(row(0), REWARD));
        assertEquals(a.getString(R.string.da3m_team), text(row(1), R.id.comment_list_item_username));

        // Going through stop and restart checks that comments still arrive after the activity
        // comes back, not only on first start.
        controller.pause().stop().restart().resume();
        theirs("After a break");
        idle();
        assertEquals("After a break", said(0));

        // The banner frame stays hidden until an ad is delivered to the AdView.
        assertFalse(a.findViewById(R.id.main_adview_frame).isShown());
        ((AdView) a.findViewById(R.id.main_banner_ad)).deliverAdForTests();
        idle();
        assertTrue(a.findViewById(R.id.main_adview_frame).isShown());
    }

    @Test
    public void withoutExtrasThePostDocumentFillsTheHeaderAndADeletedPostGoesBackToMain() {
        // Changing the stored text shows that, without extras, the header comes from the post
        // document.
        ref(post).update(fields("post", "From the doc"));
        open(false);
        assertEquals("From the doc", screen(R.id.view_comment_post_post));
        assertEquals(R.drawable.ic_female, drawable(a.getWindow().getDecorView(), R.id.view_comment_post_image));
        assertEquals("0", screen(R.id.view_comment_post_comment));
        assertTrue(a.findViewById(R.id.view_comment_card_view_holder).isShown());

        // Confirming delete sets deleted but keeps the post text, then finishes the activity.
        a.findViewById(R.id.view_comment_post_delete).performClick();
        press(POS);
        assertTrue(doc(post).getBoolean("deleted"));
        assertEquals("From the doc", doc(post).getString("post"));
        assertTrue(a.isFinishing());

        // Reopening a post marked deleted shows a toast, starts MainActivity and finishes instead
        // of showing the post.
        open(false);
        assertEquals(a.getString(R.string.toast_post_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void commentRowsShowRankBadgesAndLongPressCopies() {
        // Each reputation is paired with the badge it should give: 4 beginner, 5 first, 20 second,
        // 50 third, 100 fourth.
        int[] reps = {4, 5, 20, 50, 100};
        int[] badges = {R.drawable.ic_beginner_rank, R.drawable.ic_first_rank, R.drawable.ic_second_rank,
                R.drawable.ic_third_rank, R.drawable.ic_fourth_rank};
        for (int i = 0; i < reps.length; i++) {
            // Each comment's text is its index, so the test need not rely on row order; parsing
            // the text back finds the reputation it was made with.
            comment(postId, them, String.valueOf(i), "Female", reps[i]);
        }
        open(true);
        for (int r = 0; r < reps.length; r++) {
            int i = Integer.parseInt(said(r));
            assertEquals("reputation " + reps[i], badges[i], drawable(row(r), R.id.comment_list_item_rank));
        }
        // A long press on the text copies it to the clipboard and shows the copied toast.
        row(0).findViewById(R.id.comment_list_item_comment).performLongClick();
        assertEquals(said(0), a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.message_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flagDeletesTheCommentOrReportsAndDeletesIt() {
        String first = theirs("Rude");
        open(true);
        // Pressing positive on the flag dialog deletes the comment without writing any report.
        click(FLAG);
        press(POS);
        assertFalse(doc(post + "/comments/" + first).exists());
        assertEquals(0, docs("comment_reports").size());

        String second = theirs("Ruder");
        // idle lets the new comment reach the list so it is row 0 when flagged.
        idle();
        click(FLAG);
        // The negative button reports and deletes: one comment_reports document names the comment,
        // me as reporter and them as reported.
        press(NEG);
        assertFalse(doc(post + "/comments/" + second).exists());
        DocumentSnapshot report = docs("comment_reports").get(0);
        assertEquals(second + me + them, report.getString("comment_id") + report.getString("reporter") + report.getString("reported"));
        assertSnack(R.string.report_thank);
    }

    @Test
    public void rewardGivesTheCommenterACoinReputationAndARewardsDocument() {
        String c = theirs("Kind words");
        open(true);
        // One reward leaves the commenter at 11 coins and 1 reputation, marks the comment
        // rewarded, adds one document under the commenter's rewards and lowers the post's count
        // from 5 to 4.
        click(REWARD);
        assertEquals(11L, num("users/" + them, "coins"));
        assertEquals(1L, num("users/" + them, "reputation"));
        assertTrue(doc(post + "/comments/" + c).getBoolean("rewarded"));
        assertEquals(1, docs("users/" + them + "/rewards").size());
        assertEquals(4L, num(post, "rewards"));
        assertEquals(R.drawable.ic_coin_on, drawable(row(0), REWARD));
    }

    @Test
    public void messageRequestSendsTheFirstMessageWritesBothSummariesTakesTwoCoinsAndOpensChat() {
        String c = theirs("I hear you");
        open(true);
        // Clicking the comment's image opens the message-request dialog.
        click(IMAGE);
        assertEquals(a.getString(R.string.message_request_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The spaces around Thanks are trimmed before the message is stored.
        send(" Thanks ");

        // The conversation id is the comment id, so the first message lands under
        // messages/<commentId>/messages.
        DocumentSnapshot first = docs("messages/" + c + "/messages").get(0);
        assertEquals("Thanks" + me + them, first.getString("message") + first.getString("from") + first.getString("to"));
        // Each user's message summary, keyed by the comment id, points at the other user.
        assertEquals(them, doc("users/" + me + "/messages/" + c).getString("user_id"));
        assertEquals(me, doc("users/" + them + "/messages/" + c).getString("user_id"));
        // The request costs two coins, 10 to 8, in both the coins preference and the user
        // document.
        assertEquals(8, prefs().getInt("coins", 0));
        assertEquals(8L, num("users/" + me, "coins"));
        // ChatActivity then opens with them as user_id and the comment id as conv_id.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(them + c, chat.getStringExtra("user_id") + chat.getStringExtra("conv_id"));
    }

    @Test
    public void rewardAndMessageRequestAreOncePerCommentAndRewardsRunOut() {
        String c = theirs("Kind words");
        // An existing message in this comment's conversation makes the request count as already
        // sent.
        ref("messages/" + c + "/messages/m1").set(fields("conv_id", c));
        open(true);
        click(REWARD);
        // The second reward on the same comment is refused; coins and the post's count stay at 11
        // and 4.
        click(REWARD);
        assertSnack(R.string.already_rewarded);
        assertEquals(11L, num("users/" + them, "coins"));
        assertEquals(4L, num(post, "rewards"));

        click(IMAGE);
        assertNoDialogAndSnack(R.string.message_request_already_sent);

        // With the post's rewards at 0, the reopened activity shows Also kind at the top and Kind
        // words, still rewarded, at row 1.
        ref(post).update(fields("rewards", 0));
        theirs("Also kind");
        open(true);
        assertEquals(R.drawable.ic_coin_on, drawable(row(1), REWARD));
        // Row 0 is not yet rewarded, so this refusal comes only from the post having no rewards
        // left; the commenter keeps 11 coins.
        click(REWARD);
        assertSnack(R.string.reward_coins_spent);
        assertEquals(11L, num("users/" + them, "coins"));
    }

    @Test
    public void messageRequestNeedsMoreThanFourCoinsAndAMessage() {
        String c = theirs("I hear you");
        // Only the preference is lowered while users/me still holds 10, so the refusal shows the
        // coin check reads the preference.
        prefs().edit().putInt("coins", 4).apply();
        open(true);
        click(IMAGE);
        // 4 coins are refused before any dialog opens and 5 are enough to open it, so the rule is
        // more than four.
        assertNoDialogAndSnack(R.string.not_enough_coins_for_message);

        prefs().edit().putInt("coins", 5).apply();
        click(IMAGE);
        // A message of only spaces counts as empty: nothing is written, no coins are taken and no
        // chat opens.
        send("   ");
        assertSnack(R.string.error_empty_message);
        assertEquals(0, docs("messages/" + c + "/messages").size());
        assertEquals(5, prefs().getInt("coins", 0));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void ownCommentCannotBeReportedRewardedOrMessaged() {
        // The comment is by me, the post's owner and the signed-in user.
        String c = comment(postId, me, "Mine", "Male", 0);
        open(true);
        // Reporting one's own comment is refused with a snackbar, leaving the comment and the
        // reports collection as they were.
        click(FLAG);
        press(NEG);
        assertSnack(R.string.report_own_comment);
        assertTrue(doc(post + "/comments/" + c).exists());
        assertEquals(0, docs("comment_reports").size());

        // Rewarding it is refused too, leaving me at 10 coins and the post at 5 rewards.
        click(REWARD);
        assertSnack(R.string.reward_own_comment);
        assertEquals(10L, num("users/" + me, "coins"));
        assertEquals(5L, num(post, "rewards"));

        // The flag dialog would still be the latest one, so it is cleared before the no-dialog
        // check.
        ShadowAlertDialog.reset();
        click(IMAGE);
        assertNoDialogAndSnack(R.string.message_own);
    }
}
