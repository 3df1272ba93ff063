/*
 * Shows one post with its reaction counts and a live list of its comments, and lets the user mark
 * the post as deleted. onCreate takes the post text, gender and time label from the launching
 * intent. It fetches the post document instead when any of these is missing or when the screen was
 * opened from a foreground notification, and both paths end in setPost. Reaction and comment
 * counts are single reads, while comments keep streaming in through a snapshot listener that fills
 * commentList behind the adapter until onDestroy removes it. The no-comments card is hidden or
 * shown by the count read, the listener and onResume.
 */
package com.mivalia.da3m;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.mivalia.da3m.adapters.CommentRecyclerAdapter;
import com.mivalia.da3m.models.Comment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ViewCommentActivity extends AppCompatActivity {

    private TextView postTextView;
    private TextView userNameText;
    private TextView timeStamp;
    private CircleImageView postImage;

    private FirebaseFirestore db;
    /**
     * Set once from the size of a single read of the comments subcollection; the snapshot listener
     * never updates it.
     */
    private int commentNum = 0;
    /**
     * Card shown when the post has no comments; several callbacks toggle it, so its final state
     * depends on which finishes last.
     */
    private CardView cardViewHolder;
    private RecyclerView recyclerView;
    /**
     * The same list object the adapter was built with; the listener inserts into it and then
     * notifies the adapter, so replacing this reference would stop the adapter from seeing new
     * comments.
     */
    private List<Comment> commentList;
    private CommentRecyclerAdapter adapter;
    /**
     * Assigned only when the user is signed in and a network is connected at creation.
     */
    private ListenerRegistration commentsListener;

    // AdView
    private AdView mAdView;
    private FrameLayout mainAdViewFrame;

    private String post;
    private String gender;
    private String postId;
    private String dateString;
    /**
     * Only written in the fetch path, from the post document's deleted field.
     */
    private Boolean deleted = false;
    /**
     * When true, forces a fresh read of the post even if the intent carried its data, and changes
     * what the back button does.
     */
    private Boolean foregroundNoti = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_comment);

        postTextView = findViewById(R.id.view_comment_post_post);
        userNameText = findViewById(R.id.view_comment_post_user_name);
        timeStamp = findViewById(R.id.view_comment_post_time_stamp);
        final TextView happyTextView = findViewById(R.id.view_comment_post_happy);
        final TextView sadTextView = findViewById(R.id.view_comment_post_sad);
        final TextView angryTextView = findViewById(R.id.view_comment_post_angry);
        final TextView commentNumTextView = findViewById(R.id.view_comment_post_comment);
        postImage = findViewById(R.id.view_comment_post_image);
        ImageView deleteButton = findViewById(R.id.view_comment_post_delete);
        db = FirebaseFirestore.getInstance();

        cardViewHolder = findViewById(R.id.view_comment_card_view_holder);

        post = getIntent().getStringExtra("post");
        postId = getIntent().getStringExtra("post_id");
        gender = getIntent().getStringExtra("gender");
        dateString = getIntent().getStringExtra("dateString");
        foregroundNoti = getIntent().getBooleanExtra("foregroundNoti", false);

        // A missing extra yields -1, so it resets the counter just like a positive value. For
        // example, 3 or no extra writes not_seen 0, while an explicit 0 writes nothing.
        int not_seen = getIntent().getIntExtra("not_seen", -1);
        if (not_seen > 0 | not_seen == -1) {
            Map<String, Object> notSeenMap = new HashMap<>();
            notSeenMap.put("not_seen", 0);
            // The update's result is not observed; the screen goes on whether or not the write
            // succeeds.
            db.collection("posts").document(postId).update(notSeenMap);
        }

        // For example, with post, gender and dateString all in the intent but foregroundNoti true,
        // the document is still read and its values overwrite the intent's.
        if (post == null || gender == null || dateString == null || foregroundNoti) {
            db.collection("posts").document(postId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    Intent backToMain = new Intent(ViewCommentActivity.this, MainActivity.class);
                    if (task.isSuccessful()) {
                        post = task.getResult().getString("post");
                        gender = task.getResult().getString("gender");
                        // For a deleted post, the user gets a toast and is sent back to
                        // MainActivity. finish() does not end this callback, so the time label and
                        // setPost below still run.
                        deleted = task.getResult().getBoolean("deleted");
                        if (deleted) {
                            Toast.makeText(ViewCommentActivity.this, getResources().getString(R.string.toast_post_deleted), Toast.LENGTH_SHORT).show();
                            startActivity(backToMain);
                            ViewCommentActivity.this.finish();
                        }
                        // If the document has no timestamp, dateString keeps whatever the intent
                        // supplied.
                        Timestamp timestamp = (Timestamp) task.getResult().get("timestamp");
                        if (timestamp!= null) {
                            Date date = timestamp.toDate();
                            dateString = GetTimeAgo.getTimeAgo(date, getApplicationContext());
                        }
                        setPost();
                    } else {
                        // A failed read returns the user to MainActivity, because the post cannot
                        // be shown.
                        Toast.makeText(ViewCommentActivity.this, getResources().getString(R.string.toast_check_internet_connection), Toast.LENGTH_SHORT).show();
                        startActivity(backToMain);
                        ViewCommentActivity.this.finish();
                    }
                }
            });
        } else {
            setPost();
        }
        // The author line always shows the "you" string, whichever path filled the post.
        userNameText.setText(getResources().getString(R.string.you));

        recyclerView = findViewById(R.id.view_comment_post_recycler_view);

        commentList = new ArrayList<>();
        // The adapter reads commentList directly, so later inserts into the list show up after a
        // notify call.
        adapter = new CommentRecyclerAdapter(commentList);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // When signed out or offline, none of the three reads start; the counts keep their layout
        // values and commentsListener stays null.
        if (firebaseAuth.getCurrentUser() != null) {
            if (isNetworkConnected()) {
                db.collection("posts").document(postId).collection("reactions").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            int happyNum = 0;
                            int sadNum = 0;
                            int angryNum = 0;
                            // Each reaction document counts toward at most one of the three
                            // totals. For example, reactions happy, happy, sad display as 2, 1, 0.
                            // Any other reaction string is ignored.
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                if (documentSnapshot.getString("reaction").equals("happy")) {
                                    happyNum++;
                                }
                                if (documentSnapshot.getString("reaction").equals("sad")) {
                                    sadNum++;
                                }
                                if (documentSnapshot.getString("reaction").equals("angry")) {
                                    angryNum++;
                                }
                            }
                            happyTextView.setText(String.valueOf(happyNum));
                            sadTextView.setText(String.valueOf(sadNum));
                            angryTextView.setText(String.valueOf(angryNum));
                        }
                    }
                });

                db.collection("posts").document(postId).collection("comments").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Counts comments present at read time. A nonzero count hides the
                            // card, while zero leaves it as it is.
                            commentNum = task.getResult().size();
                            commentNumTextView.setText(String.valueOf(commentNum));
                            if (commentNum != 0) {
                                cardViewHolder.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                final DocumentReference documentReference = db.collection("posts").document(postId);
                // The listener runs until the activity is destroyed, so comments keep arriving
                // after the user comes back to the screen. Comments come newest first.
                commentsListener = documentReference.collection("comments").orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                        // A null snapshot comes with an error, and an empty one means no comments;
                        // both show the card.
                        if (queryDocumentSnapshots != null) {
                            if (!queryDocumentSnapshots.isEmpty()) {
                                for (DocumentChange doc : queryDocumentSnapshots.getDocumentChanges()) {
                                    // Only ADDED changes are inserted, at their place in the
                                    // newest-first order. On the first snapshot every existing
                                    // comment arrives as ADDED. Edits and removals never reach
                                    // commentList.
                                    if (doc.getType() == DocumentChange.Type.ADDED) {
                                        Comment comment = doc.getDocument().toObject(Comment.class);
                                        String comment_id = doc.getDocument().getId();
                                        comment.setComment_id(comment_id);
                                        // getNewIndex is the document's position in the
                                        // timestamp-descending result. For example, with [c3, c2]
                                        // shown, a newer c4 arrives with index 0 and the list
                                        // becomes [c4, c3, c2]. Each insert redraws the whole
                                        // list.
                                        commentList.add(doc.getNewIndex(), comment);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                cardViewHolder.setVisibility(View.VISIBLE);
                            }
                        } else {
                            cardViewHolder.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the clicked view's context, which is the same context
                // reused below for the toast.
                AlertDialog.Builder deleteAlert = new AlertDialog.Builder(v.getContext());
                deleteAlert.setIcon(android.R.drawable.ic_delete)
                        .setTitle(getResources().getString(R.string.delete))
                        .setMessage(getResources().getString(R.string.delete_post_confirm))
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Map<String, Object> deleteMap = new HashMap<>();
                                deleteMap.put("deleted", true);
                                // A merge write sets only the deleted flag and leaves the rest of
                                // the post document intact. The toast and finish() happen right
                                // away, without waiting for the write to complete.
                                db.collection("posts").document(postId).set(deleteMap, SetOptions.merge());
                                Toast.makeText(v.getContext(), getResources().getString(R.string.toast_post_deleted_done), Toast.LENGTH_LONG).show();
                                ViewCommentActivity.this.finish();
                            }
                        });
                AlertDialog alertDialog = deleteAlert.create();
                alertDialog.show();
            }
        });

        // AdView
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // A default request with no extra targeting; the banner is declared in this screen's
        // layout.
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView = findViewById(R.id.main_banner_ad);
        mainAdViewFrame = findViewById(R.id.main_adview_frame);
        // The frame stays as laid out until onAdLoaded makes it visible; nothing hides it again if
        // a later load fails.
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mainAdViewFrame.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only hides the card when comments are already in the adapter, for example after
        // returning from another screen; it never shows the card.
        if (adapter.getItemCount() > 0) {
            cardViewHolder.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the comments were not loaded (signed out or offline).
        if (commentsListener != null) {
            commentsListener.remove();
        }
    }

    @Override
    public void onBackPressed() {
        // When opened from a foreground notification, back starts MainActivity as a new task and
        // closes this screen, instead of popping the back stack.
        if (foregroundNoti) {
            Intent home = new Intent(ViewCommentActivity.this, MainActivity.class);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
            this.finish();
        } else {
            super.onBackPressed();
        }
    }


    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline here.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Fills the post views from the post, dateString and gender fields, so it must run after those
     * are set. gender must be non-null; any value other than "Female" gets the male icon, and the
     * text is allowed up to 200 lines.
     */
    private void setPost() {
        postTextView.setText(post);
        postTextView.setMaxLines(200);
        timeStamp.setText(dateString);
        if (gender.equals("Female")) {
            postImage.setImageResource(R.drawable.ic_female);
        } else {
            postImage.setImageResource(R.drawable.ic_male);
        }
    }
}
