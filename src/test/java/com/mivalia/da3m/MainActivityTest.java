/*
 * Checks the paths MainActivity takes at launch, driven by seeded Firestore documents, preferences
 * and intent extras: sign-in routing, the tab bar, the daily reward, the update prompt, bans,
 * console messages, the device token and the language. Most tests sign in through Fixture, seed a
 * document or preference, and call launch. They then assert on the latest dialog or toast, the
 * intent that was started or the stored fields. Dialogs and toasts are read as the latest ones, so
 * tests that launch twice reset ShadowAlertDialog or ShadowToast in between.
 */
package com.mivalia.da3m;

import static com.mivalia.da3m.Fixture.db;
import static com.mivalia.da3m.Fixture.doc;
import static com.mivalia.da3m.Fixture.fields;
import static com.mivalia.da3m.Fixture.idle;
import static com.mivalia.da3m.Fixture.launch;
import static com.mivalia.da3m.Fixture.prefs;
import static com.mivalia.da3m.Fixture.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Fixture.reset();
    }

    @Test
    public void signedOutLaunchOpensLoginAndFinishes() {
        // Only create runs: with no signed-in user the activity finishes there and starts
        // LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInLaunchShowsThreeTabsWithHomeSelectedAndSwitchesIcons() {
        signIn("Sam", "Male", 10, 0);
        MainActivity main = launch(MainActivity.class, new Intent());
        TabLayout tabs = main.findViewById(R.id.main_tablayout);
        assertEquals(3, tabs.getTabCount());
        // The tab at position 1, which has the home icon, is selected at start; each tab shows its
        // _on icon while selected and its _off icon once left.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(R.drawable.ic_home_on, shadowOf(tabs.getTabAt(1).getIcon()).getCreatedFromResId());

        tabs.getTabAt(0).select();
        assertEquals(R.drawable.ic_profile_on, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_home_off, shadowOf(tabs.getTabAt(1).getIcon()).getCreatedFromResId());
        tabs.getTabAt(2).select();
        assertEquals(R.drawable.ic_messages_on, shadowOf(tabs.getTabAt(2).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_profile_off, shadowOf(tabs.getTabAt(0).getIcon()).getCreatedFromResId());
    }

    @Test
    public void dailyRewardIsGivenOncePerDay() {
        String uid = signIn("Sam", "Male", 10, 2);
        // Setting lastTimeRewarded to 0 makes the reward due.
        prefs().edit().putLong("lastTimeRewarded", 0).apply();
        launch(MainActivity.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.daily_reward),
                shadowOf(dialog).getTitle().toString());
        // The reward takes coins from 10 to 15 and reputation from 2 to 3, in users/{uid} and in
        // the preferences.
        assertEquals(15L, (long) doc("users/" + uid).getLong("coins"));
        assertEquals(3L, (long) doc("users/" + uid).getLong("reputation"));
        assertEquals(15, prefs().getInt("coins", 0));

        ShadowAlertDialog.reset();
        // A second launch on the same day shows no dialog and adds no coins.
        launch(MainActivity.class, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(15L, (long) doc("users/" + uid).getLong("coins"));
    }

    @Test
    public void updatePromptShowsAboveVersion20AndForceLeavesTheApp() {
        signIn("Sam", "Male", 10, 0);
        // A kick_below of 20 brings no prompt.
        db().collection("app_version").document("kick_below").set(fields("kick_below", 20));
        launch(MainActivity.class, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // At 21 with force set, the prompt can't be cancelled, and its positive button starts an
        // ACTION_VIEW intent and finishes the activity.
        db().collection("app_version").document("kick_below").set(fields("kick_below", 21, "force", true));
        MainActivity main = launch(MainActivity.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_app_message), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannedDeviceOrUserIsShownTheBanAndLeaves() {
        String uid = signIn("Sam", "Male", 10, 0);
        // The device document is keyed by the ANDROID_ID that Fixture.reset sets.
        db().collection("device_id").document("test-device").set(fields("banned", true));
        MainActivity main = launch(MainActivity.class, new Intent());
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.banned), ShadowToast.getTextOfLatestToast());

        // With the device cleared, a banned flag on users/{uid} alone is enough; toasts are reset
        // so that the check sees the toast from this launch.
        db().collection("device_id").document("test-device").set(fields("banned", false));
        db().collection("users").document(uid).update(fields("banned", true));
        ShadowToast.reset();
        main = launch(MainActivity.class, new Intent());
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.banned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consoleMessageExtrasShowInADialog() {
        signIn("Sam", "Male", 10, 0);
        // Extras with type "console" show the given title and body in a dialog.
        Intent intent = new Intent().putExtra("type", "console").putExtra("title", "Maintenance")
                .putExtra("body", "Back at noon");
        launch(MainActivity.class, intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maintenance", shadowOf(dialog).getTitle().toString());
        assertEquals("Back at noon", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void deviceTokenIsWrittenOnStartAndOnNewToken() {
        String uid = signIn("Sam", "Male", 10, 0);
        launch(MainActivity.class, new Intent());
        // The stored token is the one FirebaseInstanceId reports, written together with the device
        // id and a last_seen timestamp.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, doc("users/" + uid).getString("token"));
        assertEquals("test-device", doc("users/" + uid).getString("android_id"));
        assertNotNull((Timestamp) doc("users/" + uid).get("last_seen"));

        // A new token delivered to MyFirebaseMessagingService replaces the stored one for the
        // signed-in user.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("new-token");
        idle();
        assertEquals("new-token", doc("users/" + uid).getString("token"));
    }

    @Test
    public void chosenLanguageShowsOnTheScreens() {
        signIn("Sam", "Male", 10, 0);
        // Setting the "lang" preference to "ar" before launch makes the All tab show its Arabic
        // label.
        prefs().edit().putString("lang", "ar").apply();
        MainActivity main = launch(MainActivity.class, new Intent());
        assertEquals("الكل", ((TextView) main.findViewById(R.id.home_category_all)).getText().toString());
    }
}
