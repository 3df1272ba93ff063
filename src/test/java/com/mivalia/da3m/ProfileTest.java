/*
 * Robolectric tests cover MainActivity's profile and the rank rules shared by the feed, the
 * comment list and the profile. Each test signs in a user with a given coin count and reputation,
 * seeds posts, comments and reactions, and launches an activity. It then checks views, dialogs,
 * the coins, rank and reputation preferences and the user document. Rank rewards are checked as
 * coins added once per rank to both the document and the preference. The threshold test resets the
 * fixture inside its loop so every reputation value starts from the same state.
 */
package com.mivalia.da3m;

import static com.mivalia.da3m.Fixture.comment;
import static com.mivalia.da3m.Fixture.doc;
import static com.mivalia.da3m.Fixture.drawable;
import static com.mivalia.da3m.Fixture.fields;
import static com.mivalia.da3m.Fixture.idle;
import static com.mivalia.da3m.Fixture.launch;
import static com.mivalia.da3m.Fixture.otherUser;
import static com.mivalia.da3m.Fixture.post;
import static com.mivalia.da3m.Fixture.prefs;
import static com.mivalia.da3m.Fixture.ref;
import static com.mivalia.da3m.Fixture.signIn;
import static com.mivalia.da3m.Fixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        Fixture.reset();
    }

    /**
     * Resolves a string resource through the application, for comparing dialog titles, messages
     * and view text.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void profileShowsUserRankRewardReputationDialogOwnPostsRefreshesAndReloadsOnResume() throws Exception {
        // Sam starts with 7 coins and reputation 20, which is second rank, so launch shows the
        // second-rank reward dialog and adds 5 coins: 7 + 5 = 12.
        String uid = signIn("Sam", "Male", 7, 20);
        post(uid, "My worry", "Family", "Male", 0, 1);
        // Only My worry should be listed: Gone is the user's post marked deleted, and Not mine
        // belongs to another user.
        ref("posts/" + post(uid, "Gone", "Family", "Male", 0, 2)).update(fields("deleted", true));
        post(otherUser("Ann", "Female"), "Not mine", "Family", "Female", 0, 3);
        // A controller is kept, rather than using launch, so the same activity can be paused and
        // resumed at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();

        AlertDialog reward = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.second_rank), shadowOf(reward).getTitle().toString());
        assertEquals(str(R.string.second_rank_reward), shadowOf(reward).getMessage().toString());
        // The reward is stored in both places: 12 coins and rank 2 in the document and in
        // preferences.
        assertEquals(12L, (long) doc("users/" + uid).getLong("coins"));
        assertEquals(2L, (long) doc("users/" + uid).getLong("rank"));
        assertEquals(2, prefs().getInt("rank", 0));
        assertEquals(12, prefs().getInt("coins", 0));
        View root = main.findViewById(android.R.id.content);
        assertEquals("Sam", text(root, R.id.profile_user_name));
        assertEquals("12", text(root, R.id.profile_coins_num_text));
        assertEquals("20", text(root, R.id.profile_reputation_num_text));
        // Non-negative reputation is drawn in holo_green_light; the threshold test checks red for
        // a negative value.
        assertEquals(main.getResources().getColor(android.R.color.holo_green_light),
                ((TextView) root.findViewById(R.id.profile_reputation_num_text)).getCurrentTextColor());
        assertEquals(str(R.string.second_rank), text(root, R.id.profile_rank_text));
        assertEquals(R.drawable.ic_second_rank, drawable(root, R.id.profile_rank_image));

        // Tapping the rank shows its details, and tapping reputation shows its explanation dialog.
        main.findViewById(R.id.profile_rank_layout).performClick();
        assertEquals(str(R.string.second_rank_details),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        main.findViewById(R.id.profile_reputation_parent_view).performClick();
        AlertDialog reputation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.reputation_title), shadowOf(reputation).getTitle().toString());
        assertEquals(str(R.string.reputation_message), shadowOf(reputation).getMessage().toString());

        RecyclerView list = main.findViewById(R.id.profile_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("My worry", text(list.getChildAt(0), R.id.my_post_list_item_post));
        // A post added after launch shows only after the swipe refresh, and at the top of the
        // list.
        post(uid, "New worry", "Family", "Male", 0, 0);
        Fixture.pullToRefresh(main, R.id.profile_swipe_refresh);
        // The list is looked up again after the refresh before its rows are read.
        list = main.findViewById(R.id.profile_recycler_view);
        assertEquals("New worry", text(list.getChildAt(0), R.id.my_post_list_item_post));
        assertEquals(2, list.getAdapter().getItemCount());

        // Changing the document and then pausing and resuming shows the profile reloads the user
        // on resume, with the reputation preference following it to -3.
        ref("users/" + uid).update(fields("coins", 40, "reputation", -3));
        controller.pause().resume();
        idle();
        assertEquals("40", text(root, R.id.profile_coins_num_text));
        assertEquals("-3", text(root, R.id.profile_reputation_num_text));
        assertEquals(-3, prefs().getInt("reputation", 0));
    }

    @Test
    public void myPostRowsShowCountsAndBadgeDeleteAndOpenThePost() {
        String uid = signIn("Sam", "Female", 10, 0);
        String seen = post(uid, "Seen post", "Family", "Female", 0, 1);
        String fresh = post(uid, "Fresh post", "Family", "Female", 0, 5);
        // not_seen 3 on the fresh post drives the badge; the seen post is left as created and
        // hides it.
        ref("posts/" + fresh).update(fields("not_seen", 3));
        comment(fresh, otherUser("A", "Male"), "one", "Male", 0);
        comment(fresh, otherUser("B", "Male"), "two", "Male", 0);
        // Reactions under fixed ids u0 to u2 give 2 happy, 1 sad and 0 angry.
        String[] reactions = {"happy", "happy", "sad"};
        for (int i = 0; i < reactions.length; i++) {
            ref("posts/" + fresh + "/reactions/u" + i).set(fields("reaction", reactions[i]));
        }
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView list = main.findViewById(R.id.profile_recycler_view);
        // Seen post sits above Fresh post in this list.
        View seenRow = list.getChildAt(0);
        View freshRow = list.getChildAt(1);
        assertEquals("Fresh post", text(freshRow, R.id.my_post_list_item_post));
        assertEquals("2", text(freshRow, R.id.my_post_list_item_comment));
        assertEquals("2", text(freshRow, R.id.my_post_list_item_happy));
        assertEquals("1", text(freshRow, R.id.my_post_list_item_sad));
        assertEquals("0", text(freshRow, R.id.my_post_list_item_angry));
        assertEquals(View.VISIBLE, freshRow.findViewById(R.id.my_post_list_item_not_seen).getVisibility());
        assertEquals("3", text(freshRow, R.id.my_post_list_item_not_seen));
        assertEquals(View.GONE, seenRow.findViewById(R.id.my_post_list_item_not_seen).getVisibility());

        // Clicking the card opens ViewCommentActivity with the post text, id, gender, a date label
        // and the not_seen count of 3.
        freshRow.findViewById(R.id.my_post_list_item_card_view).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewCommentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Fresh post", open.getStringExtra("post"));
        assertEquals(fresh, open.getStringExtra("post_id"));
        assertEquals("Female", open.getStringExtra("gender"));
        assertNotNull(open.getStringExtra("dateString"));
        assertEquals(3, open.getIntExtra("not_seen", -1));

        // Confirming delete marks Seen post deleted but keeps its text, and the adapter drops to
        // one item.
        seenRow.findViewById(R.id.my_post_list_item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(doc("posts/" + seen).getBoolean("deleted"));
        assertEquals("Seen post", doc("posts/" + seen).getString("post"));
        assertEquals(1, list.getAdapter().getItemCount());
        // The list is laid out again by hand so its children reflect the removal; measure(0, 0)
        // measures with no size limit.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getChildCount());
        assertEquals("Fresh post", text(list.getChildAt(0), R.id.my_post_list_item_post));
    }

    @Test
    public void rewardedVideoAddsCoinsOrToastsWhenNoneLoaded() {
        String uid = signIn("Sam", "Male", 10, 0);
        MainActivity main = launch(MainActivity.class, new Intent());
        View coins = main.findViewById(R.id.profile_coins_parent_view);
        // With no rewarded video loaded, the click only shows the no-ads toast and opens no
        // dialog.
        coins.performClick();
        assertEquals(str(R.string.toast_no_ads), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After an ad is delivered, confirming the watch dialog adds the 3 passed here to the
        // starting 10, giving 13 in preferences, the document and the profile, and counts one
        // rewarded_ads.
        MobileAds.getRewardedVideoAdInstance(main).deliverAdForTests(3);
        coins.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.watch_video_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(13, prefs().getInt("coins", 0));
        assertEquals(13L, (long) doc("users/" + uid).getLong("coins"));
        assertEquals(1L, (long) doc("users/" + uid).getLong("rewarded_ads"));
        assertEquals("13", text(main.findViewById(android.R.id.content), R.id.profile_coins_num_text));
    }

    @Test
    public void rankThresholdsAgreeInFeedCommentsAndProfileWithTheirRewards() {
        // Each reputation is paired with its badge and one-time reward: below 5 beginner with 0
        // coins, 5 to 19 first with 1, 20 to 49 second with 5, 50 to 99 third with 10, and 100
        // fourth with 20.
        int[] reputations = {-1, 4, 5, 19, 20, 49, 50, 99, 100};
        int[] ranks = {R.drawable.ic_beginner_rank, R.drawable.ic_beginner_rank, R.drawable.ic_first_rank,
            R.drawable.ic_first_rank, R.drawable.ic_second_rank, R.drawable.ic_second_rank,
            R.drawable.ic_third_rank, R.drawable.ic_third_rank, R.drawable.ic_fourth_rank};
        int[] rewards = {0, 0, 1, 1, 5, 5, 10, 10, 20};
        for (int i = 0; i < reputations.length; i++) {
            int r = reputations[i];
            String at = "reputation " + r;
            // Resetting inside the loop gives each value fresh users and data, so one value's
            // reward cannot carry into the next.
            Fixture.reset();
            // Starting at 0 coins makes the coins after launch equal the rank reward alone.
            String uid = signIn("Sam", "Male", 0, r);
            String other = otherUser("Ann", "Male");
            String postId = post(other, "Post", "Family", "Male", 0, 1);
            // The post document and the comment both carry reputation r, so the feed row and the
            // comment row should show r's badge, while the signed-in user's reputation drives the
            // profile badge.
            ref("posts/" + postId).update(fields("reputation", r));
            comment(postId, other, "Reply", "Male", r);

            MainActivity main = launch(MainActivity.class, new Intent());
            View root = main.findViewById(android.R.id.content);
            RecyclerView feed = main.findViewById(R.id.home_recycler_view);
            assertEquals(at, ranks[i], drawable(feed.getChildAt(0), R.id.post_list_item_rank));
            assertEquals(at, ranks[i], drawable(root, R.id.profile_rank_image));
            assertEquals(at, rewards[i], (long) doc("users/" + uid).getLong("coins"));
            // Red for negative reputation and green otherwise, so -1 is the only red case here.
            assertEquals(at, main.getResources().getColor(r < 0 ? android.R.color.holo_red_light
                    : android.R.color.holo_green_light),
                    ((TextView) root.findViewById(R.id.profile_reputation_num_text)).getCurrentTextColor());

            // Opening the post with extras checks the same badge in the comment list.
            Intent intent = new Intent().putExtra("post", "Post").putExtra("post_id", postId)
                    .putExtra("gender", "Male").putExtra("dateString", "now");
            ViewCommentActivity view = launch(ViewCommentActivity.class, intent);
            RecyclerView comments = view.findViewById(R.id.view_comment_post_recycler_view);
            assertEquals(at, ranks[i], drawable(comments.getChildAt(0), R.id.comment_list_item_rank));
        }
    }

    @Test
    public void rankRewardIsGivenOnceAndTheNextRankRewardsAgain() {
        // Reputation 20 is second rank, so the first launch adds its 5 coins to 0.
        String uid = signIn("Sam", "Male", 0, 20);
        launch(MainActivity.class, new Intent());
        assertEquals(5L, (long) doc("users/" + uid).getLong("coins"));

        // With dialog state cleared, a second launch shows no reward dialog and leaves coins at 5,
        // as rank 2 was already rewarded.
        ShadowAlertDialog.reset();
        launch(MainActivity.class, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5L, (long) doc("users/" + uid).getLong("coins"));
        assertEquals(5, prefs().getInt("coins", 0));

        // Reputation is raised to 50 in both the document and preferences before the next launch.
        ref("users/" + uid).update(fields("reputation", 50));
        prefs().edit().putInt("reputation", 50).apply();
        // The next launch rewards the third rank: 5 + 10 = 15 coins and rank 3.
        launch(MainActivity.class, new Intent());
        assertEquals(str(R.string.third_rank),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(15L, (long) doc("users/" + uid).getLong("coins"));
        assertEquals(3, prefs().getInt("rank", 0));
    }
}
