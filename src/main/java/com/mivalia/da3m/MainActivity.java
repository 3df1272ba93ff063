/*
 * Runs the signed-in home screen. On creation it registers the notification channel, checks the
 * device ban and the minimum app version in Firestore, shows any console message passed in the
 * launching intent, and builds three swipeable tabs with the middle one selected. Each start does
 * several things: it reapplies a stored language, sends signed-out users to login, and grants the
 * daily reward once a day has passed since the time kept in preferences. It also writes the
 * messaging token, Android ID and a server timestamp to the user's document, and closes the screen
 * if that document is flagged as banned. Firestore reads are asynchronous, so their dialogs and
 * finish calls can arrive after the rest of onCreate or onStart has run.
 */
package com.mivalia.da3m;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mivalia.da3m.adapters.ViewPagerAdapter;
import com.mivalia.da3m.fragments.HomeFragment;
import com.mivalia.da3m.fragments.MessagesFragment;
import com.mivalia.da3m.fragments.ProfileFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private TabLayout mainTabLayout;
    private ViewPager mainViewPager;
    private SharedPreferences prefs;

    /**
     * Length of a day in milliseconds, 86,400,000, which fits in an int; isDailyRewardDue compares
     * elapsed time against it.
     */
    private final int MILLISECONDS_PER_DAY = 1000*60*60*24;
    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    /**
     * Taken from the version document's optional force flag; when true the update dialog cannot be
     * dismissed and pressing its button also closes this activity.
     */
    private boolean force = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Creates the channel that MyFirebaseMessagingService posts to by the same id; below API
        // 26 nothing is created.
        createNotificationChannel();

        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Runs before the signed-in check, so a banned device is closed even when no user is
        // signed in.
        checkBanned();

        // sendToLogin finishes this activity, but onCreate keeps going, so the tabs below are
        // still built before the screen goes away.
        if (mAuth.getCurrentUser()== null){
            sendToLogin();
        }


        // A console push opened from its notification arrives with type, title and body extras set
        // by MyFirebaseMessagingService; no type or any other type shows nothing.
        if (getIntent().getStringExtra("type") != null) {
            if (getIntent().getStringExtra("type").equals("console")) {
                String title = getIntent().getStringExtra("title");
                String body = getIntent().getStringExtra("body");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setCancelable(false)
                        .setTitle(title)
                        .setMessage(body)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(getResources().getString(R.string.ok),null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        // Reads the lowest version code still allowed; if the document or its kick_below field is
        // absent, the code inside the try throws, the empty catch swallows it, and no dialog
        // appears.
        db.collection("app_version").document("kick_below").get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                try {
                    int kickBelow = documentSnapshot.getLong("kick_below").intValue();
                    if (documentSnapshot.getBoolean("force") !=null){
                        force = documentSnapshot.getBoolean("force");
                    }
                    // Example: kick_below 12 with a VERSION_CODE of 10 shows the update dialog,
                    // while kick_below 10 or lower leaves the app running as is.
                    if (kickBelow > BuildConfig.VERSION_CODE) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getResources().getString(R.string.update_app_title))
                                .setMessage(getResources().getString(R.string.update_app_message))
                                .setCancelable(!force)
                                .setPositiveButton(getResources().getString(R.string.update_app_title), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent it =  new Intent(Intent.ACTION_VIEW);
                                        // Opens the app's store page in whatever activity handles
                                        // the view intent.
                                        it.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.mivalia.da3m"));
                                        MainActivity.this.startActivity(it);
                                        if (force){
                                            MainActivity.this.finish();
                                        }
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }catch (Exception e){}
            }
        });

        mainTabLayout = findViewById(R.id.main_tablayout);
        mainViewPager = findViewById(R.id.main_viewpager);

        // Adapter order fixes the tab positions as 0 profile, 1 home, 2 messages; the icon arrays
        // and the selection below index by these positions.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(new ProfileFragment());
        viewPagerAdapter.addFragment(new HomeFragment());
        viewPagerAdapter.addFragment(new MessagesFragment());
        mainViewPager.setAdapter(viewPagerAdapter);
        mainTabLayout.setupWithViewPager(mainViewPager);

        // Icons are set after setupWithViewPager, which creates the tabs from the adapter; home
        // starts with its on icon because it is the first page shown.
        mainTabLayout.getTabAt(0).setIcon(R.drawable.ic_profile_off);
        mainTabLayout.getTabAt(1).setIcon(R.drawable.ic_home_on);
        mainTabLayout.getTabAt(2).setIcon(R.drawable.ic_messages_off);

        // This selection happens before the listener is added, so none of its callbacks run for
        // the initial tab.
        mainViewPager.setCurrentItem(1);
        mainTabLayout.getTabAt(1).select();

        mainTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any tab other than home turns home's icon off; the selected tab then gets its on
                // icon from layout_icons_on by position, or the launcher icon if the array has no
                // entry there.
                if (tab.getPosition() != 1){
                    mainTabLayout.getTabAt(1).setIcon(R.drawable.ic_home_off);
                }
                TypedArray iconArray = getResources().obtainTypedArray(R.array.layout_icons_on);
                int iconID = iconArray.getResourceId(tab.getPosition(), R.drawable.ic_launcher);
                // The resource id has already been read, so the typed array can be recycled before
                // the icon is set.
                iconArray.recycle();
                tab.setIcon(iconID);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Counterpart of selection: the tab being left takes its off icon from
                // layout_icons_off at the same position.
                TypedArray iconArray = getResources().obtainTypedArray(R.array.layout_icons_off);
                int iconID = iconArray.getResourceId(tab.getPosition(), R.drawable.ic_launcher);
                iconArray.recycle();
                tab.setIcon(iconID);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Applies the language code saved under lang to this activity's resources; with no saved code
     * the device locale stays in effect, and writing the same value back leaves the stored
     * preference unchanged.
     */
    private void setLanguage(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = prefs.getString("lang",null);
        if (lang != null){
            Locale locale = new Locale(lang);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration,displayMetrics);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lang",lang);
            editor.apply();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The language is applied before the reward dialog's strings are read below.
        setLanguage();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null){
            sendToLogin();
        }else {
            // Checked here to decide whether to fetch the user at all, and again in the callback
            // in case a reward was credited meanwhile.
            if (isDailyRewardDue()){
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(R.drawable.ic_coin_on)
                        .setTitle(getResources().getString(R.string.daily_reward))
                        .setMessage(getResources().getString(R.string.congratulation) + "\n" +
                                getResources().getString(R.string.daily_reward_note))
                        .setPositiveButton(getResources().getString(R.string.cool),null);
                db.collection("users").document(currentUser.getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // Credited once a day even if the activity started again while the user
                        // was being read; the dialog shows once it is credited, on a screen still
                        // open.
                        if (task.isSuccessful() && isDailyRewardDue()) {
                            // Coins and reputation are read from the fetched document as text and
                            // raised by 5 and 1; for example 20 coins and 3 reputation become 25
                            // and 4.
                            int coins = Integer.parseInt(task.getResult().get("coins").toString()) + 5;
                            int reputation = Integer.parseInt(task.getResult().get("reputation").toString()) + 1;
                            Map<String,Object> map = new HashMap<>();
                            map.put("coins",coins);
                            map.put("reputation",reputation);
                            // A merge write changes only these two fields and leaves the rest of
                            // the user document as it is.
                            db.collection("users").document(currentUser.getUid()).set(map, SetOptions.merge());
                            SharedPreferences.Editor editor = prefs.edit();
                            // Storing the time here makes isDailyRewardDue false for the next 24
                            // hours; the coins and reputation kept in preferences follow the new
                            // totals.
                            editor.putLong("lastTimeRewarded", System.currentTimeMillis());
                            editor.putInt("coins", coins);
                            editor.putInt("reputation", reputation);
                            editor.apply();
                            // The read can finish after the screen has closed, and a dialog needs
                            // a live window, so it is only shown while the activity is still
                            // running.
                            if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                });
            }

            // Fetches the messaging token on every start; update only touches a user document that
            // already exists, and last_seen is filled in with the server's clock.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (task.isSuccessful()){
                        String deviceToken = task.getResult().getToken();
                        String android_id = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        Map<String,Object> map = new HashMap<>();
                        map.put("token", deviceToken);
                        map.put("android_id",android_id);
                        map.put("last_seen", FieldValue.serverTimestamp());
                        db.collection("users").document(currentUser.getUid()).update(map);
                    }
                }
            });

            // Account-level ban check, apart from the device check in checkBanned; only a banned
            // field that is true shows the toast and closes the screen.
            db.collection("users").document(currentUser.getUid()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    if (documentSnapshot.getBoolean("banned") != null && documentSnapshot.getBoolean("banned")){
                        Toast.makeText(MainActivity.this,
                                getResources().getString(R.string.banned),
                                Toast.LENGTH_LONG).show();
                        MainActivity.this.finish();
                    }
                }
            });
        }
    }

    private boolean isDailyRewardDue() {
        // With no stored time the default of 0 makes the difference the whole current epoch time,
        // so a first start is always due.
        return System.currentTimeMillis() - prefs.getLong("lastTimeRewarded", 0) >= MILLISECONDS_PER_DAY;
    }

    private void sendToLogin() {
        startActivity(new Intent(MainActivity.this,LoginActivity.class));
        // Finishing removes this screen, so going back from login does not return here.
        finish();
    }

    private void createNotificationChannel(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            // The channel id must match the one the messaging service passes to its notification
            // builders.
            NotificationChannel notificationChannel = new NotificationChannel("comments CH1","comments_channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("This channel is for comments notification");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Reads a device_id document keyed by the Android ID; only an explicit true banned field
     * closes the activity, and a missing document or field changes nothing.
     */
    private void checkBanned(){
        String android_id = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        db.collection("device_id").document(android_id).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                if (documentSnapshot.getBoolean("banned") != null && documentSnapshot.getBoolean("banned")){
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.banned),
                            Toast.LENGTH_LONG).show();
                    MainActivity.this.finish();
                }
            }
        });
    }
}
