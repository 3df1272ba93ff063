/*
 * Binds a list of Comment objects to RecyclerView rows that show the author's avatar, rank badge,
 * comment text and relative time. Each bound row also wires four actions. A long press copies the
 * text. Tapping the avatar sends a paid anonymous message request and opens ChatActivity. The flag
 * deletes or reports the comment. The coin icon rewards the author from the post's reward pool.
 * Rows share the adapter's context, analytics, rewardsLeft and messageRequest fields, and all
 * Firestore and preference writes happen inside the click listeners set up by
 * ViewHolder.setComment.
 */
package com.mivalia.da3m.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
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
import com.mivalia.da3m.ChatActivity;
import com.mivalia.da3m.GetTimeAgo;
import com.mivalia.da3m.R;
import com.mivalia.da3m.models.Comment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every ViewHolder is an inner class, so it reads and writes this adapter's fields and list
 * directly; the delete and report handlers remove entries from commentList in place.
 */
public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentRecyclerAdapter.ViewHolder> {

    /**
     * Set from the parent in onCreateViewHolder, so it is only non-null after the first row has
     * been created; onBindViewHolder and every listener rely on that order.
     */
    public Context context;

    /**
     * Owned by the caller and mutated here by the delete and report handlers, so the caller's list
     * shrinks too.
     */
    private List<Comment> commentList;
    /**
     * A single map reused by every row's send action; each send overwrites all six keys before
     * adding the document, so values from an earlier send do not leak into the next one.
     */
    private Map<String, Object> messageRequest = new HashMap<>();
    /**
     * Remaining rewards on a post, shared by all rows; each bind's asynchronous post fetch
     * overwrites it when it completes, and reward taps decrement it locally before the server
     * update.
     */
    private int rewardsLeft;
    /**
     * Obtained alongside context in onCreateViewHolder and used to log message_request,
     * delete_comment, report_comment and reward_comment events.
     */
    private FirebaseAnalytics analytics;

    public CommentRecyclerAdapter(List<Comment> commentList) {
        this.commentList = commentList;
    }

    @NonNull
    @Override
    public CommentRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comment_list_item, parent, false);
        // Captured here rather than in the constructor because the adapter has no Context until a
        // parent is supplied.
        context = parent.getContext();
        analytics = FirebaseAnalytics.getInstance(context);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CommentRecyclerAdapter.ViewHolder holder, final int position) {

        // Each field is read from the same list entry; these values are captured as finals by the
        // row's listeners, so later taps act on the comment as it was when bound.
        final String gender = commentList.get(position).getGender();
        final String user_id = commentList.get(position).getUser_id();
        final String comment = commentList.get(position).getComment();
        final String post = commentList.get(position).getPost();
        final String comment_id = commentList.get(position).getComment_id();
        final String post_id = commentList.get(position).getPost_id();
        final String user_name = commentList.get(position).getUser_name();
        final int reputation = commentList.get(position).getReputation();
        final boolean rewarded = commentList.get(position).getRewarded();

        // A missing admin flag is treated as a regular user rather than unboxing null.
        boolean admin;
        if (commentList.get(position).getAdmin() != null) {
            admin = commentList.get(position).getAdmin();
        } else admin = false;

        // The bind position is passed through and later used by the delete and report handlers to
        // remove the entry at that index.
        holder.setComment(admin, user_name, reputation, post, gender, user_id, comment, GetTimeAgo.getTimeAgo(commentList.get(position).getTimestamp(),
                context), comment_id, post_id, position, rewarded);
    }

    @Override
    public int getItemCount() {
        return commentList.size();
    }

    /**
     * Looks its views up on every bind and replaces all click listeners each time, so a recycled
     * row never keeps handlers from the comment it showed before.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private View mView;

        private TextView userNameText;
        private ImageView rankImageView;
        private ImageView userImage;
        private ImageView reward;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * Requires a signed-in user, because the current uid is read at once and compared with
         * user_id to block messaging, reporting and rewarding one's own comment. The user_name
         * argument is not put on screen here: non-admin rows get an empty name.
         */
        void setComment(boolean admin, String user_name, int reputation, String post, final String gender, final String user_id, final String comment, String timeAgo, final String comment_id, final String post_id, final int position, boolean rewarded) {

            // Both are fetched per bind and captured by the listeners below; mAuth is read again
            // inside the report handler.
            final FirebaseFirestore db = FirebaseFirestore.getInstance();
            final FirebaseAuth mAuth = FirebaseAuth.getInstance();
            final String currentUserId = mAuth.getCurrentUser().getUid();

            userNameText = mView.findViewById(R.id.comment_list_item_username);
            rankImageView = mView.findViewById(R.id.comment_list_item_rank);
            userImage = mView.findViewById(R.id.comment_list_item_image);
            TextView timestampText = mView.findViewById(R.id.comment_list_item_timestamp);
            TextView commentText = mView.findViewById(R.id.comment_list_item_comment);
            ImageView flagImage = mView.findViewById(R.id.comment_list_item_flag);
            reward = mView.findViewById(R.id.comment_list_item_reward);

            // Rank badge depends on the author's reputation
            if (reputation < 5) {
                // Thresholds are half-open: for example reputation 19 gets the first rank and 20
                // the second, while anything below 5, including negatives, gets the beginner
                // badge.
                rankImageView.setImageResource(R.drawable.ic_beginner_rank);
            } else if (reputation >= 5 && reputation < 20) {
                rankImageView.setImageResource(R.drawable.ic_first_rank);
            } else if (reputation >= 20 && reputation < 50) {
                rankImageView.setImageResource(R.drawable.ic_second_rank);
            } else if (reputation >= 50 && reputation < 100) {
                rankImageView.setImageResource(R.drawable.ic_third_rank);
            } else if (reputation >= 100) {
                rankImageView.setImageResource(R.drawable.ic_fourth_rank);
            }

            timestampText.setText(timeAgo);
            commentText.setText(comment);

            // Returning true consumes the long press so no other long-click handling runs on the
            // text.
            commentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText("Comment", comment);

                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, context.getResources().getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            // Only the exact string "Female" selects the female avatar; any other value, including
            // different casing, falls back to male. The gender must be non-null here.
            if (gender.equals("Female")) {
                userImage.setImageResource(R.drawable.ic_female);
            } else {
                userImage.setImageResource(R.drawable.ic_male);
            }

            // Admin rows override the avatar and badge set above, so this block must stay after
            // the rank and gender choices.
            if (admin) {
                userNameText.setText(context.getResources().getString(R.string.da3m_team));
                userImage.setImageResource(R.drawable.ic_launcher);
                rankImageView.setImageResource(R.drawable.ic_verified);
            } else {
                // A reused row may still show the team's name.
                userNameText.setText("");
            }

            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Messaging oneself is refused up front, before any Firestore read.
                    if (!user_id.equals(currentUserId)) {

                        // A conversation for this comment may only be started once
                        db.collection("messages").document(comment_id).collection("messages")
                                .whereEqualTo("conv_id", comment_id).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot messagesSnapshot) {

                                // The query filters the comment's messages subcollection by
                                // conv_id equal to the comment id, so any earlier message under
                                // this comment counts as a sent request.
                                if (messagesSnapshot.isEmpty()) {

                                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                    // Coins are read from local preferences, not from the server
                                    // document, with 0 when the key is absent.
                                    int coins = preferences.getInt("coins", 0);

                                    // The send option is offered only at 5 coins or more, although
                                    // a successful send deducts 2; with 4 coins the
                                    // not-enough-coins message is shown.
                                    if (coins > 4) {

                                        // The dialog icon shows the recipient's gender avatar,
                                        // using the same "Female" test as the row.
                                        int profile_image_id = R.drawable.ic_male;

                                        if (gender.equals("Female")) {
                                            profile_image_id = R.drawable.ic_female;
                                        }

                                        View dialogView = LayoutInflater.from(context)
                                                .inflate(R.layout.unlimited_input_dialog, null);

                                        final EditText messageEditText = dialogView.findViewById(R.id.unlimited_dialog_edit_text);
                                        messageEditText.setHint(context.getResources().getString(R.string.message));

                                        new AlertDialog.Builder(context)
                                                .setTitle(context.getResources().getString(R.string.message_request_title))
                                                .setMessage(context.getResources().getString(R.string.message_request_note))
                                                .setIcon(profile_image_id)
                                                .setView(dialogView)
                                                .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                                                .setPositiveButton(context.getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog, int which) {

                                                        final ProgressDialog progressDialog = new ProgressDialog(context);
                                                        progressDialog.setCancelable(false);
                                                        progressDialog.setTitle("Loading...");

                                                        // Disabling the avatar blocks a second dialog while
                                                        // this send is in flight; the success, failure and
                                                        // empty-text branches each enable it again.
                                                        userImage.setClickable(false);
                                                        final String messageText = messageEditText.getText().toString().trim();

                                                        // Input is trimmed first, so a message of only
                                                        // spaces counts as empty and nothing is written.
                                                        if (!messageText.equals("")) {

                                                            // The sender's own gender comes from preferences and
                                                            // defaults to "Male" when unset.
                                                            final String senderGender = preferences.getString("gender", "Male");

                                                            messageRequest.put("from", currentUserId);
                                                            messageRequest.put("to", user_id);
                                                            messageRequest.put("timestamp", FieldValue.serverTimestamp());
                                                            messageRequest.put("message", messageText);
                                                            messageRequest.put("gender", senderGender);
                                                            messageRequest.put("conv_id", comment_id);

                                                            // The message document goes into the same path the
                                                            // duplicate check queried, so a second tap later
                                                            // finds it and reports the request as already sent.
                                                            db.collection("messages").document(comment_id).collection("messages").add(messageRequest).
                                                                    addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                                                        @Override
                                                                        public void onSuccess(DocumentReference documentReference) {

                                                                            progressDialog.dismiss();

                                                                            // Builds the sender's conversation entry, keyed by
                                                                            // the comment id, showing the recipient's id and
                                                                            // gender and a not_seen count of 0.
                                                                            final Map<String, Object> friendRequestMap = new HashMap<>();
                                                                            friendRequestMap.put("timestamp", FieldValue.serverTimestamp());
                                                                            friendRequestMap.put("last_message", messageText);
                                                                            friendRequestMap.put("user_id", user_id);
                                                                            friendRequestMap.put("online", false);
                                                                            friendRequestMap.put("last_seen", FieldValue.serverTimestamp());
                                                                            friendRequestMap.put("conv_id", comment_id);
                                                                            friendRequestMap.put("nick_name", "Anonymous");
                                                                            friendRequestMap.put("gender", gender);
                                                                            friendRequestMap.put("is_typing", false);
                                                                            friendRequestMap.put("deleted", false);
                                                                            friendRequestMap.put("last_message_sender", currentUserId);
                                                                            friendRequestMap.put("conv_starter", currentUserId);
                                                                            friendRequestMap.put("not_seen", 0);
                                                                            friendRequestMap.put("post", post);
                                                                            friendRequestMap.put("comment", comment);

                                                                            // Only a successful write of the sender's entry
                                                                            // leads on to the recipient's entry, the coin charge
                                                                            // and opening the chat; if this write fails, none of
                                                                            // those follow and the avatar stays unclickable.
                                                                            db.collection("users").document(currentUserId).collection("messages").document(comment_id)
                                                                                    .set(friendRequestMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                @Override
                                                                                public void onSuccess(Void aVoid) {

                                                                                    // The same map is reused for the recipient's side:
                                                                                    // user_id and gender are flipped to the sender and
                                                                                    // not_seen becomes 1, so the recipient sees one
                                                                                    // unread message.
                                                                                    friendRequestMap.put("user_id", currentUserId);
                                                                                    friendRequestMap.put("gender", senderGender);
                                                                                    friendRequestMap.put("not_seen", 1);

                                                                                    db.collection("users").document(user_id).collection("messages").document(comment_id)
                                                                                            .set(friendRequestMap);

                                                                                    // Coins are read again at this point instead of
                                                                                    // reusing the earlier value; for example 7 stored
                                                                                    // coins become 5.
                                                                                    int coins = preferences.getInt("coins", 0);
                                                                                    SharedPreferences.Editor editor = preferences.edit();
                                                                                    editor.putInt("coins", coins - 2);
                                                                                    editor.apply();

                                                                                    // The server count is changed with an atomic
                                                                                    // increment of -2, separate from the local
                                                                                    // preference update, so the two counts are adjusted
                                                                                    // independently.
                                                                                    Map<String, Object> coinsM = new HashMap<>();
                                                                                    coinsM.put("coins", FieldValue.increment(-2));
                                                                                    db.collection("users").document(currentUserId).update(coinsM);

                                                                                    userImage.setClickable(true);

                                                                                    analytics.logEvent("message_request", new Bundle());

                                                                                    // The chat opens with the other user's id and the
                                                                                    // comment id as conversation id, matching the keys
                                                                                    // written above.
                                                                                    Intent i = new Intent(context, ChatActivity.class);
                                                                                    i.putExtra("user_id", user_id);
                                                                                    i.putExtra("conv_id", comment_id);
                                                                                    context.startActivity(i);
                                                                                }
                                                                            });
                                                                        }
                                                                    }).addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(@NonNull Exception e) {
                                                                            // Only a failed message add reaches here; the avatar
                                                                            // is re-enabled so the user can try again.
                                                                            userImage.setClickable(true);
                                                                            Toast.makeText(context, context.getResources().getString(R.string.toast_check_internet_connection), Toast.LENGTH_LONG).show();
                                                                        }
                                                                    });

                                                        } else {
                                                            // The empty-text path re-enables the avatar and
                                                            // writes nothing to Firestore.
                                                            progressDialog.dismiss();
                                                            userImage.setClickable(true);
                                                            Snackbar.make(mView, context.getResources().getString(R.string.error_empty_message), Snackbar.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                })
                                                .create()
                                                .show();
                                    } else {
                                        Snackbar.make(mView, context.getResources().getString(R.string.not_enough_coins_for_message), Snackbar.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Snackbar.make(mView, context.getResources().getString(R.string.message_request_already_sent), Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } else {
                        Snackbar.make(mView, context.getResources().getString(R.string.message_own), Snackbar.LENGTH_SHORT).show();
                    }
                }
            });

            // The dialog offers two paths: the positive button only deletes, while the negative
            // button files a report and also deletes.
            flagImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.delete))
                            .setIcon(android.R.drawable.ic_delete)
                            .setMessage(context.getResources().getString(R.string.report_comment_too))
                            .setPositiveButton(context.getResources().getString(R.string.just_delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The delete is not awaited; the row is removed locally right
                                    // away whatever the server result.
                                    db.collection("posts").document(post_id)
                                            .collection("comments").document(comment_id).delete();
                                    analytics.logEvent("delete_comment", new Bundle());
                                    // Removes by the position captured at bind time, then redraws
                                    // every row with notifyDataSetChanged.
                                    commentList.remove(position);
                                    notifyDataSetChanged();
                                }
                            }).setNegativeButton("Report", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Only the Report path checks ownership; reporting one's own comment
                            // just shows a message and changes nothing.
                            if (!user_id.equals(mAuth.getCurrentUser().getUid())) {
                                Map<String, Object> reportMap = new HashMap<>();
                                reportMap.put("comment_id", comment_id);
                                reportMap.put("post_id", post_id);
                                reportMap.put("comment", comment);
                                reportMap.put("reporter", mAuth.getCurrentUser().getUid());
                                reportMap.put("reported", user_id);
                                reportMap.put("timestamp", FieldValue.serverTimestamp());
                                reportMap.put("post", post);
                                reportMap.put("deleted", false);
                                reportMap.put("confirmed", false);

                                // The report is recorded and the comment deleted as two
                                // independent calls, neither awaited, so the list updates at once.
                                db.collection("comment_reports").add(reportMap);
                                db.collection("posts").document(post_id).collection("comments").document(comment_id).delete();

                                commentList.remove(position);
                                analytics.logEvent("report_comment", new Bundle());
                                notifyDataSetChanged();
                                Snackbar.make(mView, context.getResources().getString(R.string.report_thank), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(mView, context.getResources().getString(R.string.report_own_comment), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.create().show();
                }
            });

            // This fetch is asynchronous, so rewardsLeft keeps its earlier value, 0 at first,
            // until it completes; a failed fetch leaves it unchanged.
            db.collection("posts").document(post_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {
                        // The rewards field must be present on the post; its value is turned into
                        // a string and parsed, so a stored 3 becomes 3.
                        rewardsLeft = Integer.parseInt(task.getResult().get("rewards").toString());
                    }
                }
            });

            // Shared by the rewarded branch and by the unrewarded branch after a tap, so a
            // rewarded coin always answers with the already-rewarded message.
            final View.OnClickListener alreadyRewarded = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(mView, context.getResources().getString(R.string.already_rewarded), Snackbar.LENGTH_LONG).show();
                }
            };

            // The rewarded flag comes from the comment as bound; a comment rewarded in this
            // session is only shown as rewarded through the icon and listener swap below.
            if (rewarded) {
                reward.setImageResource(R.drawable.ic_coin_on);
                reward.setOnClickListener(alreadyRewarded);
            } else {
                // A reused row may still show a rewarded comment's coin.
                reward.setImageResource(R.drawable.ic_coin_off);
                reward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Authors cannot reward their own comments; the check comes before
                        // spending any reward.
                        if (!user_id.equals(currentUserId)) {

                            // The pool is taken from the shared rewardsLeft; at 0, including
                            // before the post fetch has completed, the spent message is shown
                            // instead.
                            if (rewardsLeft > 0) {
                                rewardsLeft = rewardsLeft - 1;
                                // Keeps this listener so the failure branch can put it back and
                                // allow another try.
                                final View.OnClickListener rewardListener = this;
                                // Swapped in before the network call so a second tap during the
                                // update cannot spend another reward on the same comment.
                                reward.setOnClickListener(alreadyRewarded);

                                Map<String, Object> rewards = new HashMap<>();
                                rewards.put("rewards", FieldValue.increment(-1));
                                // The post's reward count is lowered with an atomic increment;
                                // only if that succeeds are the author's coins and reputation
                                // raised.
                                db.collection("posts").document(post_id).update(rewards)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                                if (task.isSuccessful()) {

                                                    // The author gains one coin and one reputation point
                                                    // per reward, which feeds the rank thresholds
                                                    // applied above.
                                                    Map<String, Object> coins = new HashMap<>();
                                                    coins.put("coins", FieldValue.increment(1));
                                                    coins.put("reputation", FieldValue.increment(1));
                                                    db.collection("users").document(user_id).update(coins);

                                                    // Marks the comment on the server so later binds
                                                    // show the coin as on and attach the
                                                    // already-rewarded listener.
                                                    Map<String, Object> comRew = new HashMap<>();
                                                    comRew.put("rewarded", true);
                                                    db.collection("posts").document(post_id).collection("comments")
                                                            .document(comment_id).update(comRew);

                                                    reward.setImageResource(R.drawable.ic_coin_on);
                                                    // Shows the count after the local decrement: for
                                                    // example a post with 3 rewards left shows 2 after
                                                    // this tap.
                                                    Snackbar.make(mView, context.getResources().getString(R.string.reward_comment1) + " " + rewardsLeft + " " +
                                                            context.getResources().getString(R.string.reward_comment2), Snackbar.LENGTH_LONG).show();

                                                    // Adds an entry to the author's rewards
                                                    // subcollection naming the rewarder, comment, post
                                                    // and server time.
                                                    Map<String, Object> pushM = new HashMap<>();
                                                    pushM.put("rewarder", currentUserId);
                                                    pushM.put("comment", comment);
                                                    pushM.put("post", post);
                                                    pushM.put("timestamp", FieldValue.serverTimestamp());
                                                    db.collection("users").document(user_id).collection("rewards").add(pushM);

                                                    analytics.logEvent("reward_comment", new Bundle());

                                                } else {
                                                    // Nothing was given, so the reward can be tried again.
                                                    rewardsLeft = rewardsLeft + 1;
                                                    reward.setOnClickListener(rewardListener);
                                                    Toast.makeText(context, context.getResources().getString(R.string.toast_check_internet_connection), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                            } else {
                                // Shown when rewardsLeft is 0 or less.
                                Snackbar.make(mView, context.getResources().getString(R.string.reward_coins_spent), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            // Shown when the current user taps the coin on their own comment.
                            Snackbar.make(mView, context.getResources().getString(R.string.reward_own_comment), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }
}
