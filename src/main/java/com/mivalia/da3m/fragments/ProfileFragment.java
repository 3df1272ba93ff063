/*
 * Shows the signed-in user's profile: name, coin and reputation counts, a rank tier derived from
 * reputation, and a list of the user's own non-deleted posts, newest first. Counts are first read
 * from default SharedPreferences so the screen fills at once, and onResume then reads the user's
 * Firestore document and writes the fresh coins and reputation back to those preferences. setRank
 * maps reputation to one of five tiers and calls rewardRank once for each newly reached tier,
 * which shows a dialog and credits coins in Firestore and locally. A rewarded video ad is loaded
 * when the view is created and reloaded after each close, and each reward adds its amount to the
 * coins in both stores.
 */
package com.mivalia.da3m.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.mivalia.da3m.R;
import com.mivalia.da3m.SettingsActivity;
import com.mivalia.da3m.adapters.MyPostRecyclerAdapter;
import com.mivalia.da3m.models.Post;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view fields are looked up in onCreateView, and onResume and setRank use them, so
 * onCreateView must have run before either of those is called.
 */
public class ProfileFragment extends Fragment {

    private RecyclerView recyclerView;
    private MyPostRecyclerAdapter adapter;
    private FirebaseFirestore db;
    private List<Post> postList;
    private Context context;
    private View profileView;
    private FirebaseAuth mAuth;
    private ImageView coinsImageView;
    private TextView userName, userCoins, userReputation, rankTextView;
    private LinearLayout rankLinearLayout;
    private ImageView rankImageView;
    /**
     * Local copy of the coin count. onRewarded and rewardRank add to it and save it under "coins",
     * and onResume replaces it with the value from Firestore.
     */
    private int userCoinsNum;
    private int userReputationNum;
    private CircleImageView profilePicture;
    private ImageView editProfileImage;
    /**
     * Uid of the signed-in user. It is the document id in "users" for every read and write here,
     * and the user_id filter for the posts query.
     */
    private String currentUserID;
    private SharedPreferences prefs;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Placeholder card shown while the list has no posts. It is hidden when a post is added and
     * shown again when the adapter becomes empty.
     */
    private CardView viewHolder;

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        profileView = inflater.inflate(R.layout.fragment_profile, container, false);
        context = profileView.getContext();
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        // A signed-in user is needed at this point, because the uid is read directly from
        // getCurrentUser().
        currentUserID = mAuth.getCurrentUser().getUid();

        final SwipeRefreshLayout swipeRefreshLayout = profileView.findViewById(R.id.profile_swipe_refresh);
        // Keeps a reference to the fragment itself, because inside the anonymous Runnable the word
        // this would refer to the Runnable.
        final ProfileFragment fragment = this;

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After an 800 ms delay, detaching and re-attaching the fragment rebuilds its
                // view, so onCreateView runs again and reloads the preferences and the posts. The
                // spinner is stopped whether the transaction succeeds or anything in the try block
                // throws.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
                            swipeRefreshLayout.setRefreshing(false);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 800);
            }
        });

        userName = profileView.findViewById(R.id.profile_user_name);
        userCoins = profileView.findViewById(R.id.profile_coins_num_text);
        userReputation = profileView.findViewById(R.id.profile_reputation_num_text);
        coinsImageView = profileView.findViewById(R.id.profile_coins_image_view);
        LinearLayout coinsLayout = profileView.findViewById(R.id.profile_coins_parent_view);
        LinearLayout reputationLayout = profileView.findViewById(R.id.profile_reputation_parent_view);

        rankLinearLayout = profileView.findViewById(R.id.profile_rank_layout);
        rankImageView = profileView.findViewById(R.id.profile_rank_image);
        rankTextView = profileView.findViewById(R.id.profile_rank_text);


        // Keys that are missing fall back to 0, so a first launch shows 0 coins and 0 reputation
        // until onResume gets the Firestore values.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        userCoinsNum = prefs.getInt("coins", 0);
        userReputationNum = prefs.getInt("reputation", 0);
        userCoins.setText(String.valueOf(userCoinsNum));
        userReputation.setText(String.valueOf(userReputationNum));

        //If user reputation is zero or more set color green, otherwise set it red
        if (userReputationNum >= 0) {
            userReputation.setTextColor(getResources().getColor(android.R.color.holo_green_light));
        } else {
            userReputation.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }

        //Set rank based on the reputation number and reward the user once for a newly reached rank
        setRank(userReputationNum);

        //Display user name in the profile
        userName.setText(prefs.getString("full_name", ""));

        //Scrolled back to the top once the user's posts are loaded
        final NestedScrollView nestedScrollView = profileView.findViewById(R.id.profile_nested_recycler_view);

        recyclerView = profileView.findViewById(R.id.profile_recycler_view);
        // The query callback below appends posts to this list and then notifies the adapter that
        // was built on it.
        postList = new ArrayList<>();
        adapter = new MyPostRecyclerAdapter(postList, getActivity());

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        if (mAuth.getCurrentUser() != null) {
            // Posts are requested only when a network is connected; otherwise the list stays empty
            // for this view.
            if (isNetworkConnected()) {
                // Selects the user's posts whose deleted flag is false, newest timestamp first. In
                // Firestore, equality filters combined with orderBy on another field need a
                // composite index.
                db.collection("posts")
                        .whereEqualTo("deleted", false)
                        .whereEqualTo("user_id", currentUserID)
                        .orderBy("timestamp", Query.Direction.DESCENDING)
                        .get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                // A failed or empty result leaves the list and the placeholder
                                // card as they are.
                                if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
                                    // For a one-time get, every document in the result is reported
                                    // as an ADDED change, so this loop adds each post in query
                                    // order.
                                    for (DocumentChange doc : task.getResult().getDocumentChanges()) {
                                        if (doc.getType() == DocumentChange.Type.ADDED) {
                                            viewHolder = profileView.findViewById(R.id.profile_recycler_view_view_holder);
                                            viewHolder.setVisibility(View.GONE);
                                            Post post = doc.getDocument().toObject(Post.class);
                                            // The document id is not one of the document's fields,
                                            // so it is copied into the model after toObject.
                                            post.setPost_id(doc.getDocument().getId());
                                            postList.add(post);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    // Runs once after every post has been added, so the view
                                    // returns to the top of the profile.
                                    nestedScrollView.scrollTo(0, 0);
                                }
                            }
                        });
            }
        }

        profilePicture = profileView.findViewById(R.id.profile_circle_image);
        // Falls back to "Male", so any value other than exactly "Female" shows the male icon.
        String gender = prefs.getString("gender", "Male");
        if (gender.equals("Female")) {
            profilePicture.setImageResource(R.drawable.ic_female);
        } else {
            profilePicture.setImageResource(R.drawable.ic_male);
        }

        editProfileImage = profileView.findViewById(R.id.profile_edit);
        editProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingActivity = new Intent(getContext(), SettingsActivity.class);
                startActivity(settingActivity);

            }
        });

        //Initialize AdMob SDK
        MobileAds.initialize(getContext(), getResources().getString(R.string.app_id_ads));

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        // Starts loading the first ad. onRewardedVideoAdLoaded switches the coin icon on once an
        // ad is ready.
        mRewardedVideoAd.loadAd(getResources().getString(R.string.my_video_ad_unit), new AdRequest.Builder().build());
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The lit coin icon tells the user that tapping the coins area will offer a video.
                coinsImageView.setImageResource(R.drawable.ic_coin_on);
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // After an ad closes the icon goes dark and the next ad is requested. Until that
                // ad loads, isLoaded is false and tapping the coins area only shows a toast.
                coinsImageView.setImageResource(R.drawable.ic_coin_off);
                mRewardedVideoAd.loadAd(getResources().getString(R.string.my_video_ad_unit), new AdRequest.Builder().build());
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                //Update user coins in local preferences
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The local count and the preference change at once. Firestore gets
                // FieldValue.increment, which adds the amount to the stored value instead of
                // overwriting it. For example, a local 3 with a reward of 2 shows 5, while the
                // server adds 2 to whatever value it holds.
                userCoinsNum = userCoinsNum + rewardItem.getAmount();
                prefsEditor.putInt("coins", userCoinsNum);
                prefsEditor.apply();

                //Update user coins and ads number to firebase
                Map<String, Object> userCoinsMap = new HashMap<>();
                userCoinsMap.put("coins", FieldValue.increment(rewardItem.getAmount()));
                // Counts the rewarded ads the user has watched, one for each onRewarded call.
                userCoinsMap.put("rewarded_ads", FieldValue.increment(1));
                // Merge keeps the other fields of the user document. A document that does not
                // exist yet is created with these two counters.
                db.collection("users").document(currentUserID).set(userCoinsMap, SetOptions.merge());

                userCoins.setText(String.valueOf(userCoinsNum));
                // An amount of 1 gets its own message. Any other amount is shown inside the
                // general "earned N coins" text.
                if (rewardItem.getAmount() == 1) {
                    Snackbar.make(profileView, getResources().getString(R.string.video_rewarded_one), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(profileView, getResources().getString(R.string.you_earned) + " " + rewardItem.getAmount() + " " + getResources().getString(R.string.coins), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        coinsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog appears only when an ad is ready, and the OK button then
                // plays it.
                if (mRewardedVideoAd.isLoaded()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(getResources().getString(R.string.coins_title))
                            .setIcon(R.drawable.ic_coin_on)
                            .setMessage(getResources().getString(R.string.watch_video_message))
                            .setNegativeButton(getResources().getString(R.string.cancel), null)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mRewardedVideoAd.show();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.toast_no_ads), Toast.LENGTH_LONG).show();
                }
            }
        });

        reputationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(getResources().getString(R.string.reputation_title))
                        .setIcon(R.drawable.ic_reputation)
                        .setMessage(getResources().getString(R.string.reputation_message))
                        .setPositiveButton(getResources().getString(R.string.ok), null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        return profileView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a name that changed in preferences while the fragment was paused, without
        // waiting for a network read.
        if (!userName.getText().equals(prefs.getString("full_name", ""))) {
            userName.setText(prefs.getString("full_name", ""));
        }
        // Runs on every resume, so the counts shown follow the server even when the local
        // preferences are out of date.
        db.collection("users").document(currentUserID).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // Each field is turned into text and then parsed, so whatever number
                            // type Firestore stored is accepted. For example, a stored long 12
                            // becomes the int 12.
                            userCoinsNum = Integer.parseInt(task.getResult().get("coins").toString());
                            userReputationNum = Integer.parseInt(task.getResult().get("reputation").toString());

                            userCoins.setText(String.valueOf(userCoinsNum));
                            userReputation.setText(String.valueOf(userReputationNum));
                            //Colour and rank follow the new reputation, unless the user has left meanwhile
                            if (isAdded()) {
                                userReputation.setTextColor(getResources().getColor(userReputationNum >= 0
                                        ? android.R.color.holo_green_light : android.R.color.holo_red_light));
                                // If the server's reputation has crossed into a tier above the
                                // stored "rank", this call also runs the reward dialog and the
                                // coin credit.
                                setRank(userReputationNum);
                            }

                            // Writes the server values back, so the next onCreateView starts from
                            // them.
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putInt("coins", userCoinsNum);
                            prefsEditor.putInt("reputation", userReputationNum);
                            prefsEditor.apply();

                        }
                    }
                });
        // A ViewGroup holds only one hierarchy listener, so setting it again on each resume
        // replaces the previous one rather than adding another.
        recyclerView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {

            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // When a removed row leaves the adapter with no items, the placeholder card is
                // shown again.
                if (adapter.getItemCount() == 0) {
                    viewHolder = profileView.findViewById(R.id.profile_recycler_view_view_holder);
                    viewHolder.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Needs an attached activity. Returns true only when an active network exists and reports
     * itself connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Tiers by reputation: below 5 is beginner (negative values included), 5 to 19 is first, 20 to
     * 49 is second, 50 to 99 is third, and 100 or more is fourth. A tier is rewarded only when the
     * stored "rank" is below it. For example, reputation 23 with a stored rank of 1 selects the
     * second tier, and since 1 < 2 it calls rewardRank(2). Jumping from rank 0 straight to 100
     * rewards only tier 4.
     */
    private void setRank(int userReputation) {
        // Highest tier already rewarded, with 0 meaning none. It is never lowered, so a user who
        // drops in reputation and rises again is not rewarded twice.
        int pref_rank = prefs.getInt("rank", 0);

        final String rankTitle;
        final String rankMessage;
        final int rankImage;

        if (userReputation < 5) {
            rankImageView.setImageResource(R.drawable.ic_beginner_rank);
            rankTextView.setText(getResources().getString(R.string.beginner_rank));
            rankMessage = getResources().getString(R.string.beginner_rank_details);
            rankTitle = getResources().getString(R.string.beginner_rank);
            rankImage = R.drawable.ic_beginner_rank;
        } else if (userReputation >= 5 && userReputation < 20) {
            rankImageView.setImageResource(R.drawable.ic_first_rank);
            rankTextView.setText(getResources().getString(R.string.first_rank));
            rankMessage = getResources().getString(R.string.first_rank_details);
            rankTitle = getResources().getString(R.string.first_rank);
            //Execute this if statement once to give the user his rank reward and after that display the rank as usual
            if (pref_rank < 1) {
                rewardRank(1);
            }
            rankImage = R.drawable.ic_first_rank;
        } else if (userReputation >= 20 && userReputation < 50) {
            rankImageView.setImageResource(R.drawable.ic_second_rank);
            rankTextView.setText(getResources().getString(R.string.second_rank));
            rankMessage = getResources().getString(R.string.second_rank_details);
            rankTitle = getResources().getString(R.string.second_rank);
            //Execute this if statement once to give the user his rank reward and after that display the rank as usual
            if (pref_rank < 2) {
                rewardRank(2);
            }
            rankImage = R.drawable.ic_second_rank;
        } else if (userReputation >= 50 && userReputation < 100) {
            rankImageView.setImageResource(R.drawable.ic_third_rank);
            rankTextView.setText(getResources().getString(R.string.third_rank));
            rankMessage = getResources().getString(R.string.third_rank_details);
            rankTitle = getResources().getString(R.string.third_rank);
            //Execute this if statement once to give the user his rank reward and after that display the rank as usual
            if (pref_rank < 3) {
                rewardRank(3);
            }
            rankImage = R.drawable.ic_third_rank;
        } else if (userReputation >= 100) {
            rankImageView.setImageResource(R.drawable.ic_fourth_rank);
            rankTextView.setText(getResources().getString(R.string.fourth_rank));
            rankMessage = getResources().getString(R.string.fourth_rank_details);
            rankTitle = getResources().getString(R.string.fourth_rank);
            //Execute this if statement once to give the user his rank reward and after that display the rank as usual
            if (pref_rank < 4) {
                rewardRank(4);
            }
            rankImage = R.drawable.ic_fourth_rank;
        } else {
            rankTitle = "Rank";
            rankMessage = "Rank Description";
            rankImage = 0;
        }

        // The listener is replaced on every call, so the dialog always describes the latest tier.
        // The final locals are captured by the anonymous class.
        rankLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(rankTitle)
                        .setIcon(rankImage)
                        .setMessage(rankMessage)
                        .setPositiveButton(getResources().getString(R.string.ok), null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

    }

    /**
     * Credits 1, 5, 10 or 20 coins for tiers 1 to 4 and shows a congratulation dialog.
     */
    private void rewardRank(final int rank) {
        final String rankTitle;
        final String message;
        final int rankImage;
        final int coinsRewarded;
        switch (rank) {
            case 1:
                message = getResources().getString(R.string.first_rank_reward);
                rankTitle = getResources().getString(R.string.first_rank);
                rankImage = R.drawable.ic_first_rank;
                coinsRewarded = 1;
                break;
            case 2:
                message = getResources().getString(R.string.second_rank_reward);
                rankTitle = getResources().getString(R.string.second_rank);
                rankImage = R.drawable.ic_second_rank;
                coinsRewarded = 5;
                break;
            case 3:
                message = getResources().getString(R.string.third_rank_reward);
                rankTitle = getResources().getString(R.string.third_rank);
                rankImage = R.drawable.ic_third_rank;
                coinsRewarded = 10;
                break;
            case 4:
                message = getResources().getString(R.string.fourth_rank_reward);
                rankTitle = getResources().getString(R.string.fourth_rank);
                rankImage = R.drawable.ic_fourth_rank;
                coinsRewarded = 20;
                break;
            default:
                message = "Congratulations";
                rankTitle = "Beginner";
                rankImage = R.drawable.ic_beginner_rank;
                coinsRewarded = 0;
        }

        // setCancelable(false) means the dialog can only be dismissed with the OK button.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(rankTitle)
                .setCancelable(false)
                .setIcon(rankImage)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok), null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        //The rank is kept at once, so a view made again before firebase answers doesn't reward it twice
        prefs.edit().putInt("rank", rank).apply();

        //Save the rank and rewarded coins to firebase, then the coins to SharedPreferences
        Map<String, Object> userRankMap = new HashMap<>();
        userRankMap.put("rank", rank);
        userRankMap.put("coins", FieldValue.increment(coinsRewarded));
        // The server adds coinsRewarded by increment and stores the tier number. The local count
        // and preference change only after the write succeeds. For example, a local 7 reaching
        // tier 3 becomes 17.
        db.collection("users").document(currentUserID).set(userRankMap, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        // This updates the stored count only. The coins text on screen changes the
                        // next time onResume or onCreateView sets it.
                        userCoinsNum = userCoinsNum + coinsRewarded;
                        prefsEditor.putInt("coins", userCoinsNum);
                        prefsEditor.apply();
                    }
                });
    }

}
