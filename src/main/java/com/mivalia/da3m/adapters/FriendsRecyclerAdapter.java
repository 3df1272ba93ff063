/*
 * Shows the signed-in user's conversations as RecyclerView rows, one for each Friend in the list
 * the caller passes in. onCreateViewHolder inflates a row and stores the Context and analytics
 * instance that binding and the click handlers use later, so a holder must exist before any bind.
 * onBindViewHolder reads one Friend, turns its two dates into relative text with GetTimeAgo and
 * passes everything to ViewHolder.setFriend. setFriend fills the views and sets two listeners: a
 * row tap opens ChatActivity, and the delete icon asks for confirmation before dropping the row
 * and deleting the conversation in Firestore.
 */
package com.mivalia.da3m.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivalia.da3m.ChatActivity;
import com.mivalia.da3m.GetTimeAgo;
import com.mivalia.da3m.R;
import com.mivalia.da3m.models.Friend;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsRecyclerAdapter extends RecyclerView.Adapter<FriendsRecyclerAdapter.ViewHolder> {

    /**
     * The constructor stores the caller's list reference, so when the delete handler removes an
     * entry the caller's list loses it as well.
     */
    public List<Friend> friendList;
    public Activity activity;
    /**
     * Set from the parent in onCreateViewHolder rather than in the constructor, so it is null
     * until the first row is created; every string, dialog, toast and activity start in the holder
     * reads it.
     */
    public Context context;

    /**
     * Also assigned in onCreateViewHolder; the delete handler uses it to log a "delete_conv" event
     * after a successful delete.
     */
    private FirebaseAnalytics analytics;

    public FriendsRecyclerAdapter(List<Friend> friendList, Activity activity) {
        this.activity = activity;
        this.friendList = friendList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.friends_list_item, parent, false);
        context = parent.getContext();
        analytics = FirebaseAnalytics.getInstance(context);
        return new ViewHolder(v);
    }

    /**
     * These initializers run when the adapter is constructed, so a user must already be signed in
     * at that point for currentUserId to be read.
     */
    final FirebaseFirestore db = FirebaseFirestore.getInstance();
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    final String currentUserId = mAuth.getCurrentUser().getUid();

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The holder is marked not recyclable, so RecyclerView does not reuse it for another
        // position; the listeners set in setFriend stay tied to the data of this row.
        holder.setIsRecyclable(false);

        Date unformattedDate = friendList.get(position).getTimestamp();
        Date lastSeenDate = friendList.get(position).getLast_seen();
        // The timestamp's relative text becomes the row's time label, passed to setFriend as
        // timestamp.
        String dateString = GetTimeAgo.getTimeAgo(unformattedDate, context);
        String lastSeenString = GetTimeAgo.getTimeAgo(lastSeenDate, context);
        final String userName = friendList.get(position).getNick_name();
        final String last_message = friendList.get(position).getLast_message();
        final String user_id = friendList.get(position).getUser_id();
        final String conv_id = friendList.get(position).getConv_id();
        String user_gender = friendList.get(position).getGender();
        boolean online = friendList.get(position).isOnline();
        boolean is_typing = friendList.get(position).isIs_typing();

        // Argument order matters: lastSeenString goes into last_seen and dateString goes into
        // timestamp.
        holder.setFriend(friendList.get(position).getNot_seen(), is_typing, conv_id, online, lastSeenString,
                user_gender, user_id, dateString, userName, last_message, position);
    }

    @Override
    public int getItemCount() {
        return friendList.size();
    }

    /**
     * A non-static inner class, so its listeners can reach the adapter's context, activity,
     * friendList, db and currentUserId directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View mView;

        private TextView userNameTextView;
        private TextView lastMessageTextView;
        private TextView timestampTextView;
        private ConstraintLayout root;
        private ImageView profilePicture;
        private ImageView onlineImageView;
        private ImageView deleteConv;
        private TextView notSeenTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * INVISIBLE keeps the badge's space in the layout, so hiding it does not shift the other
         * views in the row.
         */
        void setSeen() {
            notSeenTextView = mView.findViewById(R.id.friend_list_item_not_seen);
            notSeenTextView.setVisibility(View.INVISIBLE);
        }

        /**
         * Looks up every view on each call and then sets the listeners; position is captured so
         * the delete handler knows which list entry to remove.
         */
        public void setFriend(final int not_seen, boolean is_typing, final String conv_id, boolean online, String last_seen,
                              String user_gender, final String user_id,
                              String timestamp, final String userName, final String last_message, final int position) {
            userNameTextView = mView.findViewById(R.id.friend_list_item_name);
            lastMessageTextView = mView.findViewById(R.id.friend_list_item_last_message);
            timestampTextView = mView.findViewById(R.id.friend_list_item_timestamp);
            root = mView.findViewById(R.id.friend_list_item_root);
            profilePicture = mView.findViewById(R.id.friend_list_item_image);
            onlineImageView = mView.findViewById(R.id.friend_list_item_online);
            deleteConv = mView.findViewById(R.id.friend_list_item_delete);
            notSeenTextView = mView.findViewById(R.id.friend_list_item_not_seen);


            if (online) {

                onlineImageView.setVisibility(View.VISIBLE);

            } else {

                // GONE removes the indicator's space, unlike the INVISIBLE unseen badge.
                onlineImageView.setVisibility(View.GONE);

            }

            // A null gender leaves the image from the layout, and any value other than "Female"
            // gets the male icon.
            if (user_gender != null) {

                if (user_gender.equals("Female"))
                    profilePicture.setImageResource(R.drawable.ic_female);
                else
                    profilePicture.setImageResource(R.drawable.ic_male);
            }

            if (userName != null)
                userNameTextView.setText(userName);

            lastMessageTextView.setText(last_message);
            timestampTextView.setText(timestamp);

            // Typing status overrides the last-message text with the typing string in green; the
            // else branch puts back both the text and the primary color.
            if (is_typing) {

                lastMessageTextView.setText(context.getResources().getString(R.string.typing));
                lastMessageTextView.setTextColor(mView.getResources().getColor(android.R.color.holo_green_light));
            } else {

                lastMessageTextView.setText(last_message);
                lastMessageTextView.setTextColor(mView.getResources().getColor(R.color.primary_text_color));
            }

            // The extras carry the other user's id, the conversation id and the unseen count from
            // bind time; the badge and the bold style are cleared before the chat starts.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(activity, ChatActivity.class);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("conv_id", conv_id);

                    intent.putExtra("not_seen" , not_seen);
                    setSeen();
                    lastMessageTextView.setTypeface(null, Typeface.NORMAL);

                    context.startActivity(intent);

                }
            });

            // A positive count shows the badge with the number, so 3 shows "3", and bolds the last
            // message unless the typing text is shown; zero or a negative count hides the badge.
            if (not_seen > 0) {

                if (!is_typing)
                    lastMessageTextView.setTypeface(null, Typeface.BOLD);
                notSeenTextView.setVisibility(View.VISIBLE);
                notSeenTextView.setText(String.valueOf(not_seen));
            }
            else
                notSeenTextView.setVisibility(View.INVISIBLE);

            // The icon is disabled at once so no second dialog can open; it is enabled again on
            // Cancel or after a successful server delete.
            deleteConv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    deleteConv.setClickable(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.delete_chat_title))
                            .setMessage(context.getResources().getString(R.string.delete_chat_warning))
                            .setIcon(android.R.drawable.ic_delete)
                            .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deleteConv.setClickable(true);
                                }
                            })
                            .setPositiveButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, int i) {

                                    // With an empty list there is nothing to remove, so the
                                    // adapter only refreshes.
                                    if (friendList.size() != 0) {
                                        // The row leaves the local list before the delete is sent,
                                        // so it stays gone from the list even if the server call
                                        // fails. The rows are bound again, so each keeps its new
                                        // position.
                                        friendList.remove(position);
                                        notifyDataSetChanged();

                                        try {

                                            // The current user's copy of the conversation lives at
                                            // users/{currentUserId}/messages/{conv_id}.
                                            final DocumentReference messagesRef = db.collection("users").document(currentUserId)
                                                    .collection("messages").document(conv_id);
                                            // Only once that delete succeeds is the other user's
                                            // copy at users/{user_id}/messages/{conv_id} marked
                                            // with deleted=true through update, which changes that
                                            // field only; the toast, re-enabling and analytics
                                            // also run only on success.
                                            messagesRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    final Map<String, Object> delUpdate = new HashMap<>();
                                                    delUpdate.put("deleted", true);

                                                    db.collection("users").document(user_id).collection("messages").document(conv_id)
                                                            .update(delUpdate);

                                                    Toast.makeText(context, context.getResources().getString(R.string.chat_deleted), Toast.LENGTH_SHORT).show();
                                                    deleteConv.setClickable(true);
                                                    analytics.logEvent("delete_conv", new Bundle());
                                                }
                                            });
                                        } catch (Exception e) {

                                            // The catch block handles only exceptions thrown while
                                            // the request is being built; it shows the same "chat
                                            // deleted" text.
                                            Toast.makeText(context, context.getResources().
                                                    getString(R.string.chat_deleted), Toast.LENGTH_SHORT).show();
                                        }
                                    } else
                                        notifyDataSetChanged();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });
        }
    }
}
