/*
 * Drives the home feed of MainActivity under Robolectric against the Firestore data and
 * preferences seeded by Fixture, and checks what the rows show and what each action writes. Each
 * test signs a user in and seeds other users' posts with chosen ages, report counts and genders.
 * It then launches the activity, clicks views, fills dialogs and idles the main looper before
 * asserting on rows, snackbars and stored documents. The helpers read rows straight out of
 * home_recycler_view by child index, so row 0 is the newest post shown. Fixture.reset runs before
 * every test so no state carries from one test to the next.
 */
package com.mivalia.da3m;

import static com.mivalia.da3m.Fixture.doc;
import static com.mivalia.da3m.Fixture.docs;
import static com.mivalia.da3m.Fixture.idle;
import static com.mivalia.da3m.Fixture.launch;
import static com.mivalia.da3m.Fixture.otherUser;
import static com.mivalia.da3m.Fixture.post;
import static com.mivalia.da3m.Fixture.prefs;
import static com.mivalia.da3m.Fixture.ref;
import static com.mivalia.da3m.Fixture.signIn;
import static com.mivalia.da3m.Fixture.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Index-aligned with TABS: seeded post i gets CATEGORIES[i % 8], and clicking TABS[k] is
     * expected to show exactly the posts of CATEGORIES[k].
     */
    private static final String[] CATEGORIES =
            {"Relationship", "Education", "Family", "Financial", "Social", "Religious", "Sexual", "Others"};
    private static final int[] TABS = {R.id.home_category_relationship, R.id.home_category_education,
            R.id.home_category_family, R.id.home_category_financial, R.id.home_category_social,
            R.id.home_category_religious, R.id.home_category_sexual, R.id.home_category_others};

    @Before
    public void setUp() {
        Fixture.reset();
    }

    /**
     * Launches with an empty Intent, so no extras reach MainActivity; launch also idles, which the
     * feed assertions made right after this call rely on.
     */
    private static MainActivity home() {
        return launch(MainActivity.class, new Intent());
    }

    /** The post texts of the feed rows as shown, space separated. */
    private static String feed(MainActivity main) {
        // Reads only the children the RecyclerView has attached, in on-screen order; each must
        // hold a post_list_item_post TextView.
        RecyclerView list = main.findViewById(R.id.home_recycler_view);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.append(' ').append(((TextView) list.getChildAt(i).findViewById(R.id.post_list_item_post)).getText());
        }
        // Every text gets a leading space and the result is trimmed, so no rows gives "" and three
        // rows give "a b c".
        return texts.toString().trim();
    }

    /**
     * i is the position among attached children, not an adapter position.
     */
    private static View row(MainActivity main, int i, int id) {
        return ((RecyclerView) main.findViewById(R.id.home_recycler_view)).getChildAt(i).findViewById(id);
    }

    private static void click(AlertDialog dialog) {
        // Presses the positive button and then idles, so the writes and snackbars the click starts
        // have finished before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void feedShowsNewestEightByTabFiveMoreAtTheBottomAndRefreshes() throws Exception {
        // With no posts stored yet, the empty-feed background shows and there are no rows.
        signIn("Sam", "Male", 10, 0);
        MainActivity main = home();
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_default_background).getVisibility());
        assertEquals("", feed(main));

        String other = otherUser("Ali", "Male");
        // Post i is i + 1 minutes old, so p0 is the newest and p13 the oldest; categories cycle,
        // giving p0 and p8 Relationship up to p5 and p13 Religious, while Sexual and Others get
        // only p6 and p7.
        for (int i = 0; i < 14; i++) {
            post(other, "p" + i, CATEGORIES[i % 8], "Male", 0, i + 1);
        }
        // "gone" is the newest post of all, so its absence from the first page shows that deleted
        // posts are filtered out rather than paged past.
        String gone = post(other, "gone", "Family", "Male", 0, 0);
        ref("posts/" + gone).update(Collections.<String, Object>singletonMap("deleted", true));
        // These posts were added after launch, so they appear only once the refresh reloads the
        // feed.
        Fixture.pullToRefresh(main, R.id.home_swipe_refresh);
        // The first page holds eight posts, newest first.
        assertEquals("p0 p1 p2 p3 p4 p5 p6 p7", feed(main));
        assertEquals(View.GONE, main.findViewById(R.id.home_default_background).getVisibility());

        NestedScrollView scroll = main.findViewById(R.id.home_nested_scroll_view);
        scroll.scrollTo(0, 100000); // the bottom, twice before the next page has come
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        idle();
        // Reaching the bottom twice before idling fetches only one more page: the feed grows by
        // five, p8 to p12, and p13 stays out.
        assertEquals("p0 p1 p2 p3 p4 p5 p6 p7 p8 p9 p10 p11 p12", feed(main));

        // Each tab shows every post of its category in the store, not just those already paged in:
        // the Religious tab (k = 5) shows p13, which the all-posts feed never loaded.
        for (int k = 0; k < 8; k++) {
            main.findViewById(TABS[k]).performClick();
            idle();
            // For k below 6 two posts match (k and k + 8, both at most 13); Sexual and Others
            // match one each, since p14 and p15 don't exist.
            assertEquals(CATEGORIES[k], k < 6 ? "p" + k + " p" + (k + 8) : "p" + k, feed(main));
        }
        // Going back to All starts again from a first page of eight instead of the thirteen rows
        // loaded before.
        main.findViewById(R.id.home_category_all).performClick();
        idle();
        assertEquals("p0 p1 p2 p3 p4 p5 p6 p7", feed(main));

        // With no active network, a refresh leaves the feed empty instead of keeping the old rows.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Fixture.pullToRefresh(main, R.id.home_swipe_refresh);
        assertEquals("", feed(main));
    }

    @Test
    public void postsWithTenReportsAndOtherGendersSexualPostsAreHidden() {
        signIn("Sam", "Male", 10, 0);
        String other = otherUser("Ali", "Male");
        // Nine reports keeps a post visible and ten hides it.
        post(other, "nine", "Family", "Male", 9, 1);
        post(other, "ten", "Family", "Male", 10, 2);
        // A Sexual post shows only to a reader of the poster's gender: Sam is Male, so "his" shows
        // and "hers" does not.
        post(other, "his", "Sexual", "Male", 0, 3);
        post(other, "hers", "Sexual", "Female", 0, 4);
        // Of the four posts only "nine" (1 minute old) and "his" (3 minutes old) remain, newest
        // first.
        assertEquals("nine his", feed(home()));
    }

    @Test
    public void newPostIsWrittenWithItsCategoryAndCostsFiveCoinsButEmptyTextIsIgnored() {
        // Five coins is exactly the price of one post.
        String uid = signIn("Sam", "Male", 5, 0);
        MainActivity main = home();
        main.findViewById(R.id.home_plus_button).performClick();
        // The positive button with nothing typed writes no post and takes no coins.
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Collections.emptyList(), docs("posts"));
        assertEquals(5, prefs().getInt("coins", 0));

        main.findViewById(R.id.home_plus_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_post_edittext)).setText("  Exams stress me out ");
        dialog.findViewById(R.id.new_post_category_education).performClick();
        click(dialog);
        // This is the only post in the store, since the first attempt wrote none.
        DocumentSnapshot post = docs("posts").get(0);
        assertEquals("Exams stress me out", post.getString("post"));
        assertEquals("Education", post.getString("category"));
        assertEquals(uid, post.getString("user_id"));
        // post_id inside the document must equal the document's own id.
        assertEquals(post.getId(), post.getString("post_id"));
        // A copy of the post also lives under the author's users/{uid}/posts.
        assertEquals("Exams stress me out", doc("users/" + uid + "/posts/" + post.getId()).getString("post"));
        // Coins drop from 5 to 0 both in the preferences and in users/{uid}.
        assertEquals(0, prefs().getInt("coins", -1));
        assertEquals(0L, (long) doc("users/" + uid).getLong("coins"));
        assertEquals(main.getString(R.string.post_added), snackbar(main));
        assertEquals("Exams stress me out", feed(main));

        // Leaving before the post is stored still spends the coins.
        ref("users/" + uid).update(Collections.<String, Object>singletonMap("coins", 5));
        // A controller is built here instead of using launch, so the activity can be destroyed
        // right after the click; users/{uid} was set back to 5 coins just above so the second post
        // can be paid for.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().findViewById(R.id.home_plus_button).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_post_edittext)).setText("Left early");
        // There is no idle between this click and the destroy, so the write is still pending when
        // the activity goes away.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.pause().stop().destroy();
        idle();
        // Both posts end up stored and the coins end at 0 again, so the post and its charge still
        // go through after the activity is gone.
        assertEquals(2, docs("posts").size());
        assertEquals(0, prefs().getInt("coins", -1));
        assertEquals(0L, (long) doc("users/" + uid).getLong("coins"));
    }

    @Test
    public void postAndReplyGatesRefuseLowCoinsAndReputation() {
        String other = otherUser("Ali", "Male");
        // The post is seeded before sign-in so that row 0 exists when the reply is tried later.
        String postId = post(other, "Help", "Family", "Male", 0, 1);
        signIn("Sam", "Male", 4, 0);
        MainActivity main = home();
        main.findViewById(R.id.home_plus_button).performClick();
        // Four coins is one short of the five a post costs, so the new-post dialog is refused with
        // a snackbar.
        assertEquals(main.getString(R.string.toast_not_enough_coins), snackbar(main));

        // The gates read the preferences at click time: raising coins to 50 here gets past the
        // coin check, so the reputation check is the one that refuses.
        prefs().edit().putInt("coins", 50).putInt("reputation", -1).apply();
        main.findViewById(R.id.home_plus_button).performClick();
        assertEquals(main.getString(R.string.bad_reputation), snackbar(main));
        // Neither refusal opened the new-post dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Reputation -6 refuses replies, while the next test replies successfully at -5.
        prefs().edit().putInt("reputation", -6).apply();
        ((EditText) row(main, 0, R.id.post_list_item_reply_edittext)).setText("Hi");
        row(main, 0, R.id.post_list_item_send).performClick();
        assertEquals(main.getString(R.string.bad_reputation_reply), snackbar(main));
        // A refused reply writes no comment.
        assertEquals(0, docs("posts/" + postId + "/comments").size());
    }

    @Test
    public void replyIsWrittenAndCountedUnseenButEmptyReplyShowsAnError() {
        // Reputation -5 is still enough to reply.
        String uid = signIn("Sam", "Male", 10, -5);
        String postId = post(otherUser("Ali", "Male"), "Help", "Family", "Male", 0, 1);
        MainActivity main = home();
        EditText reply = (EditText) row(main, 0, R.id.post_list_item_reply_edittext);
        // Sending with an empty field sets an error on the EditText instead of showing a snackbar.
        row(main, 0, R.id.post_list_item_send).performClick();
        assertEquals(main.getString(R.string.error_enter_reply), reply.getError().toString());

        reply.setText("You are not alone");
        row(main, 0, R.id.post_list_item_send).performClick();
        idle();
        List<DocumentSnapshot> comments = docs("posts/" + postId + "/comments");
        assertEquals(1, comments.size());
        assertEquals("You are not alone", comments.get(0).getString("comment"));
        assertEquals(uid, comments.get(0).getString("user_id"));
        // Each reply adds one to the post's not_seen count, here from 0 to 1.
        assertEquals(1L, (long) doc("posts/" + postId).getLong("not_seen"));
        assertEquals(main.getString(R.string.reply_sent), snackbar(main));
        // The field is cleared once the reply is sent.
        assertEquals("", reply.getText().toString());
    }

    @Test
    public void chosenReactionIsWrittenAndShowsAgainOnTheNextBind() {
        String uid = signIn("Sam", "Male", 10, 0);
        String postId = post(otherUser("Ali", "Male"), "Help", "Family", "Male", 0, 1);
        MainActivity main = home();
        // buttons, icons and names are index-aligned: choosing buttons[i] stores names[i] and
        // shows icons[i].
        int[] buttons =
                {R.id.post_list_item_happy_emoji, R.id.post_list_item_angry_emoji, R.id.post_list_item_sad_emoji};
        int[] icons = {R.drawable.ic_happy_on, R.drawable.ic_angry_on, R.drawable.ic_sad_on};
        String[] names = {"happy", "angry", "sad"};
        ImageView emoji = (ImageView) row(main, 0, R.id.post_list_item_emoji);
        for (int i = 0; i < 3; i++) {
            // Each round, clicking the emoji opens the reaction radio group again.
            emoji.performClick();
            assertEquals(View.VISIBLE, row(main, 0, R.id.post_list_item_emoji_radio_group).getVisibility());
            row(main, 0, buttons[i]).performClick();
            idle();
            // The reaction document is keyed by the reader's uid, so each choice replaces the
            // previous one.
            assertEquals(names[i], doc("posts/" + postId + "/reactions/" + uid).getString("reaction"));
            assertEquals(icons[i], shadowOf(emoji.getDrawable()).getCreatedFromResId());
        }
        // A fresh activity binds the row again from the store and shows the last reaction chosen,
        // sad.
        emoji = (ImageView) row(home(), 0, R.id.post_list_item_emoji);
        assertEquals(R.drawable.ic_sad_on, shadowOf(emoji.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void postIsReportedOncePerUserButNotOwnPost() {
        String uid = signIn("Sam", "Male", 10, 0);
        String postId = post(otherUser("Ali", "Male"), "Spam", "Family", "Male", 0, 1);
        // Sam's own post is 2 minutes old and the other is 1, so row 0 is "Spam" and row 1 is
        // "Mine".
        post(uid, "Mine", "Family", "Male", 0, 2);
        MainActivity main = home();
        // Both rounds show a confirm dialog; the first ends in thanks and the second in "already
        // reported".
        for (int i = 0; i < 2; i++) {
            row(main, 0, R.id.post_list_item_flag).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.report_confirm), shadowOf(dialog).getMessage().toString());
            click(dialog);
            int shown = i == 0 ? R.string.report_thank : R.string.post_already_reported;
            assertEquals(main.getString(shown), snackbar(main));
        }
        // Only the first report is written: one post_reports entry by Sam, one document under the
        // post's reports and a count of 1.
        assertEquals(1, docs("post_reports").size());
        assertEquals(uid, docs("post_reports").get(0).getString("reporter"));
        assertEquals(1, docs("posts/" + postId + "/reports").size());
        assertEquals(1L, (long) doc("posts/" + postId).getLong("reports"));

        // Clears the recorded dialogs so the null check below sees only what flagging one's own
        // post opens.
        ShadowAlertDialog.reset();
        row(main, 1, R.id.post_list_item_flag).performClick();
        // Flagging one's own post gives a snackbar and no confirm dialog.
        assertEquals(main.getString(R.string.report_own_post), snackbar(main));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
