/*
 * Binds a list of posts to scrollable rows in which a signed-in user can read a post, reply to it,
 * react with an emoji and report it. The adapter keeps the context, root view and analytics
 * instance from view creation, and each holder uses them later for dialogs, snackbars and event
 * logging. On each bind, setPost looks up the row's views, fills in the rank icon, avatar, text
 * and time, and wires every listener. Each listener reads from or writes to Firestore under
 * posts/{postId}, in the reactions, reports and comments subcollections, and updates the row when
 * the task finishes.
 */
package com.mivalia.da3m.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivalia.da3m.GetTimeAgo;
import com.mivalia.da3m.R;
import com.mivalia.da3m.models.Post;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Rows are laid out from post_list_item. Every row's behaviour is set in ViewHolder.setPost, so
 * the adapter itself only supplies the data and the shared fields.
 */
public class PostRecyclerAdapter extends RecyclerView.Adapter<PostRecyclerAdapter.ViewHolder> {

    /**
     * The constructor keeps this list by reference. getItemCount and onBindViewHolder read it
     * directly, so any change to it must be followed by the matching notify call.
     */
    public List<Post> postList;
    public Context context;
    /**
     * Both are filled from SharedPreferences only when a reply is sent, and they are copied into
     * the comment document.
     */
    private String currentUserGender, currentUserName;
    /**
     * Root view of the RecyclerView's parent. Snackbars for reports and replies are shown on it.
     */
    private View parentView;
    private FirebaseAnalytics analytics;
    /**
     * Set in onAttachedToRecyclerView. The reply box's focus listener switches nested scrolling on
     * this view, so a focus change before attachment would fail.
     */
    private RecyclerView mRecyclerView;

    public PostRecyclerAdapter(List<Post> postList){
        this.postList = postList;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_list_item,parent,false);

        // These shared fields are overwritten each time a holder is created. setPost relies on
        // them already being set, which holds because RecyclerView creates a holder before it
        // binds it.
        context = parent.getContext();
        parentView = parent.getRootView();
        analytics = FirebaseAnalytics.getInstance(context);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        

        // The holder is not reused for another position. The listeners and async Firestore
        // callbacks set in setPost therefore always act on the row of the post they were bound
        // for.
        holder.setIsRecyclable(false);

        final String post =  postList.get(position).getPost();
        final String gender = postList.get(position).getGender();
        final String post_id = postList.get(position).getPost_id();
        final String user_id = postList.get(position).getUser_id();
        final String full_name = postList.get(position).getFull_name();

        // Passes every field of the post separately, so the holder keeps no reference to the Post
        // object itself.
        holder.setPost(postList.get(position).isAdmin(), postList.get(position).getReputation(), post, gender, postList.get(position).getTimestamp(),post_id, user_id, full_name, position);

    }


    @Override
    public int getItemCount() {
        return postList.size();
    }

    /**
     * Holds one row's views and the ids needed by its listeners. Its view fields are looked up
     * again on every setPost call and are not cached in the constructor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private View mView;
        private TextView postTextView, postName, postTimeStamp;
        private CircleImageView postImage;
        private EditText postEditText;
        private ImageView send, flag, rankImageView, emoji;
        private RadioGroup emojiGroup;
        private RadioButton happy, sad, angry;
        /**
         * Id of the post this row shows. sendReaction reads it instead of taking a parameter, so
         * setPost must run before any reaction is sent.
         */
        String currentPostId;
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        /**
         * Read when the holder is constructed, so a user must already be signed in. With no
         * current user, getCurrentUser() returns null and creating the holder fails.
         */
        final String currentUserId = mAuth.getCurrentUser().getUid();
        /**
         * Default preferences, read when a reply is sent, for the user's reputation, gender and
         * full name.
         */
        private SharedPreferences prefs;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * Called once per bind. It looks up the views, shows the post's data and sets every
         * listener. An admin post then overrides the name, avatar, flag visibility, line limit and
         * rank icon set earlier. The position argument is not used in the body.
         */
        public void setPost(final boolean isAdmin, final int reputation, final String post, String gender, Date timestamp, final String postId, final String userId, final String name, int position){

            final FirebaseFirestore db = FirebaseFirestore.getInstance();

            rankImageView = mView.findViewById(R.id.post_list_item_rank);
            postTextView = mView.findViewById(R.id.post_list_item_post);
            postImage = mView.findViewById(R.id.post_list_item_image);
            postEditText = mView.findViewById(R.id.post_list_item_reply_edittext);
            postName = mView.findViewById(R.id.post_list_item_user_name);
            send = mView.findViewById(R.id.post_list_item_send);
            flag = mView.findViewById(R.id.post_list_item_flag);
            emoji = mView.findViewById(R.id.post_list_item_emoji);
            emojiGroup = mView.findViewById(R.id.post_list_item_emoji_radio_group);
            happy = mView.findViewById(R.id.post_list_item_happy_emoji);
            sad = mView.findViewById(R.id.post_list_item_sad_emoji);
            angry = mView.findViewById(R.id.post_list_item_angry_emoji);
            postTimeStamp = mView.findViewById(R.id.post_list_item_time_stamp);
            // Kept on the holder because sendReaction and its callback run after this method has
            // returned.
            currentPostId = postId;


            // Uses the adapter's context, so it depends on onCreateViewHolder having run for this
            // adapter.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            //For scrolling issue on EditText for replies
            postEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    /* to prevent nested scrolling when EditText has focus */
                    mRecyclerView.setNestedScrollingEnabled(!hasFocus);
                }
            });

            postEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    /* stop parent scrolling when touching in the EdiText */
                    if (v.getId() == R.id.post_list_item_reply_edittext) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        /* allow parent scrolling again when the touch ends */
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                    // Returning false leaves the touch to the EditText's own handling, so cursor
                    // placement and the keyboard still work; the listener only changes whether the
                    // parent may intercept.
                    return false;
                }
            });


            // The ranges meet without gaps and every int lands in exactly one. For example, 19
            // gives the first rank, 20 the second, and 100 or more the fourth. Negative values
            // fall under the beginner rank.
            if (reputation <5){
                rankImageView.setImageResource(R.drawable.ic_beginner_rank);
            }else if (reputation >=5 && reputation <20){
                rankImageView.setImageResource(R.drawable.ic_first_rank);
            }else if (reputation >=20 && reputation <50){
                rankImageView.setImageResource(R.drawable.ic_second_rank);
            }else if (reputation >=50 && reputation <100){
                rankImageView.setImageResource(R.drawable.ic_third_rank);
            }else if (reputation >=100){
                rankImageView.setImageResource(R.drawable.ic_fourth_rank);
            }

            postTextView.setText(post);

            // Tapping the emoji icon swaps it for the radio group of three reactions. Tapping the
            // reply box or choosing a reaction swaps them back.
            emoji.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emoji.setVisibility(View.GONE);
                    emojiGroup.setVisibility(View.VISIBLE);
                }
            });

            postEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojiGroup.setVisibility(View.GONE);
                    emoji.setVisibility(View.VISIBLE);
                }
            });

            // Each button sends a fixed reaction string. These strings are the only values
            // setEmojiChosen maps to an "on" icon.
            happy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReaction("happy");
                }
            });

            sad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        sendReaction("sad");
                }
            });

            angry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReaction("angry");
                }
            });
            
            
            postTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between 4 lines and 200 lines, used here as a practical "show all".
                    // Any limit other than 4, such as the 200 set for admin posts, is switched
                    // back to 4 on the next tap.
                    if (postTextView.getMaxLines() == 4){
                        postTextView.setMaxLines(200);
                    }else{
                        postTextView.setMaxLines(4);
                    }
                }
            });


            // gender must be non-null. Only the exact string "Female" gets the female icon; any
            // other value, including other spellings, gets the male one.
            if (gender.equals("Female")){
                postImage.setImageResource(R.drawable.ic_female);
            }else{
                postImage.setImageResource(R.drawable.ic_male);
            }

            //GetTimeAgo
            String timeStampString = GetTimeAgo.getTimeAgo(timestamp, context);
            // GetTimeAgo turns the post's Date into a relative string using the context.
            postTimeStamp.setText(timeStampString);


            // Admin posts are shown as the team. The flag button is hidden, so they cannot be
            // reported from this row, and they always start fully expanded.
            if (isAdmin){
                postName.setText(context.getResources().getString(R.string.da3m_team));
                postImage.setImageResource(R.drawable.ic_launcher);
                flag.setVisibility(View.GONE);
                postTextView.setMaxLines(200);
                rankImageView.setImageResource(R.drawable.ic_verified);
            }

            // Reads the current user's reaction to this post. The icon is set only when the read
            // succeeds. On failure nothing changes, and the view keeps whatever image the layout
            // gives it.
            FirebaseFirestore.getInstance()
                    .collection("posts")
                    .document(postId)
                    .collection("reactions")
                    .document(currentUserId)
                    .get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if (documentSnapshot.exists()){
                                // requireNonNull throws if the reaction document exists but has no
                                // "reaction" string field.
                                setEmojiChosen(Objects.requireNonNull(documentSnapshot.getString("reaction")));
                            }else{
                                emoji.setImageResource(R.drawable.ic_happy_off);
                            }
                        }
                    });
            
            
            // The user may not report their own post; a snackbar tells them instead. Otherwise a
            // confirm dialog opens, and only its positive button builds and sends the report.
            flag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!userId.equals(currentUserId)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Report")
                                .setIcon(R.drawable.ic_flag)
                                .setMessage(context.getResources().getString(R.string.report_confirm))
                                .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                                .setPositiveButton(context.getResources().getString(R.string.report), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // One map is written to two places. The server fills in
                                        // the timestamp. deleted and confirmed both start false.
                                        final Map<String, Object> report = new HashMap<>();
                                        report.put("postId", postId);
                                        report.put("post", post);
                                        report.put("reporter",currentUserId);
                                        report.put("reported", userId);
                                        report.put("timestamp", FieldValue.serverTimestamp());
                                        report.put("deleted", false);
                                        report.put("confirmed", false);

                                        // Checks for duplicates by looking for an earlier report
                                        // from this user in the post's own reports subcollection.
                                        // The top-level post_reports collection is not checked.
                                        db.collection("posts")
                                                .document(postId)
                                                .collection("reports")
                                                .whereEqualTo("reporter",currentUserId)
                                                .get()
                                                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                                        // An empty result means this user has not reported
                                                        // the post. The report is then added to both
                                                        // collections and the post's reports counter is
                                                        // raised by one. The writes are started here without
                                                        // waiting for them, and the thank-you snackbar shows
                                                        // straight away.
                                                        if (queryDocumentSnapshots.size() == 0){
                                                            //Post has not been reported yet
                                                            db
                                                                    .collection("post_reports")
                                                                    .add(report);
                                                            db
                                                                    .collection("posts")
                                                                    .document(postId)
                                                                    .collection("reports")
                                                                    .add(report);
                                                            Snackbar.make(parentView, context.getResources().getString(R.string.report_thank), Snackbar.LENGTH_LONG).show();

                                                            final Map<String, Object> reportsCountIncrease = new HashMap<>();
                                                            // FieldValue.increment adds on the server, so two
                                                            // reports made at the same moment both count. For
                                                            // example, a counter at 2 ends at 4.
                                                            reportsCountIncrease.put("reports", FieldValue.increment(1));

                                                            db.collection("posts")
                                                                    .document(postId)
                                                                    .update(reportsCountIncrease);

                                                            //Log Report Event
                                                            analytics.logEvent("report_post", new Bundle());


                                                        }else{
                                                            //Post has already been reported by this user
                                                            Snackbar.make(parentView, context.getResources().getString(R.string.post_already_reported), Snackbar.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });

                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else{
                        Snackbar.make(parentView, context.getResources().getString(R.string.report_own_post), Snackbar.LENGTH_LONG).show();
                    }


                }
            });


            // Sends the reply box text as a comment on this post. The send button is made
            // unclickable while the write is in flight, so a second tap cannot add a duplicate
            // comment.
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Trimmed first, so a box holding only spaces counts as empty and gets the
                    // error message instead of being sent.
                    String comment = postEditText.getText().toString().trim();

                    if (!comment.equals("")){
                        // This local reputation shadows the post author's reputation parameter. It
                        // is the current user's stored value and defaults to 0 when none has been
                        // saved.
                        int reputation = prefs.getInt("reputation", 0);
                        // Replies are allowed down to -5 inclusive. For example, -5 may reply and
                        // -6 is refused. A refused reply clears the box.
                        if (reputation >= -5){
                            send.setClickable(false);

                            // When no value has been stored, the literal string "null" is written
                            // into the comment, not a Java null.
                            currentUserGender = prefs.getString("gender", "null");
                            currentUserName = prefs.getString("full_name","null");

                            // The comment records the post text, the poster's id and the replier's
                            // reputation at the time of sending. The server sets the timestamp.
                            final Map<String, Object> comments = new HashMap<>();
                            comments.put("gender", currentUserGender);
                            comments.put("comment",comment);
                            comments.put("post", post);
                            comments.put("user_id", currentUserId);
                            comments.put("user_name", currentUserName);
                            comments.put("timestamp", FieldValue.serverTimestamp());
                            comments.put("comment_id", "");
                            comments.put("post_id",postId);
                            comments.put("favourite", 0);
                            comments.put("rewarded", false);
                            comments.put("reputation", reputation);
                            comments.put("poster_user_id", userId);


                            db
                                    .collection("posts")
                                    .document(postId)
                                    .collection("comments")
                                    .add(comments)
                                    .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentReference> task) {

                                            // The not_seen increment, the snackbar and the
                                            // clearing of the box happen only after the comment
                                            // has been stored.
                                            if (!task.isSuccessful()) {
                                                // The reply wasn't stored: it stays in the box to be sent again.
                                                send.setClickable(true);
                                                Toast.makeText(context, context.getResources().getString(R.string.toast_check_internet_connection), Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            // Raises the post's not_seen count by one for each
                                            // reply stored. The update is started without waiting
                                            // for its result.
                                            final Map<String,Object> increaseNotSeen = new HashMap<>();
                                            increaseNotSeen.put("not_seen", FieldValue.increment(1));

                                            db
                                                    .collection("posts")
                                                    .document(postId)
                                                    .update(increaseNotSeen);

                                            Snackbar.make(parentView, context.getResources().getString(R.string.reply_sent), Snackbar.LENGTH_LONG).show();

                                            postEditText.setText("");

                                            // Clicks are enabled again only after the box has been
                                            // cleared, so the text just sent cannot be sent a
                                            // second time.
                                            send.setClickable(true);

                                            //Log New Comment Event
                                            analytics.logEvent("new_reply", new Bundle());
                                        }
                                    });

                        }else{
                            //Reputation is too low, not allowed to reply.
                            Snackbar.make(parentView, context.getResources().getString(R.string.bad_reputation_reply), Snackbar.LENGTH_LONG).show();
                            postEditText.setText("");
                            send.setClickable(true);
                        }
                    }else{
                        // The empty case never disabled the button, so only the box is reset and
                        // marked with an error.
                        postEditText.setText("");
                        postEditText.setError(context.getResources().getString(R.string.error_enter_reply));
                    }

                }
            });


        }

        /**
         * Marks the chosen icon, writes the user's reaction and logs an analytics event carrying
         * the reaction. All of this happens inside the completion callback of the read started
         * here, which runs whether that read succeeded or failed. It reads currentPostId, so
         * setPost must already have run for this holder.
         */
        public void sendReaction(final String reaction){
            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            db
                    .collection("posts")
                    .document(currentPostId)
                    .collection(currentUserId)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                setEmojiChosen(reaction);
                                final Map<String, Object> reactionMap = new HashMap<>();
                                reactionMap.put("reaction", reaction);
                                reactionMap.put("timestamp", FieldValue.serverTimestamp());
                                reactionMap.put("user_id", currentUserId);

                                // The document id is the user's id and set() replaces the whole
                                // document. A user therefore holds at most one reaction per post,
                                // and choosing another replaces the old one.
                                db.collection("posts")
                                        .document(currentPostId)
                                        .collection("reactions")
                                        .document(currentUserId)
                                        .set(reactionMap);

                            //Log new reaction event
                            Bundle bundle = new Bundle();
                            bundle.putString("REACTION",reaction );
                            analytics.logEvent("new_reaction", bundle);

                        }
                    });
            // Runs right away, before the async read finishes, so the radio group closes on tap
            // while the icon changes only when the callback runs.
            emoji.setVisibility(View.VISIBLE);
            emojiGroup.setVisibility(View.GONE);
        }

        /**
         * Each reaction string has its own "on" icon. An unknown string leaves the current icon as
         * it is.
         */
        public void setEmojiChosen(String reaction){
            if (reaction.equals("happy"))
                emoji.setImageResource(R.drawable.ic_happy_on);
            if (reaction.equals("sad"))
                emoji.setImageResource(R.drawable.ic_sad_on);
            if (reaction.equals("angry"))
                emoji.setImageResource(R.drawable.ic_angry_on);
        }
    }
}
