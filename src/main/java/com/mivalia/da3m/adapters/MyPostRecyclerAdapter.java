/*
 * Lists the signed-in user's own posts in a RecyclerView, with each row labelled with the "you"
 * string instead of a name. onBindViewHolder reads one Post, has ViewHolder.setPost fill the row
 * and start two Firestore reads that later fill in the comment count and the happy, sad and angry
 * reaction counts, and then sets two listeners. The delete icon confirms, marks the post deleted
 * in Firestore and removes it from the local list; a tap on the card clears the unseen badge and
 * opens ViewCommentActivity with the post's data. The Context and analytics instance are set in
 * onCreateViewHolder, so a holder must be created before any bind.
 */
package com.mivalia.da3m.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.mivalia.da3m.GetTimeAgo;
import com.mivalia.da3m.R;
import com.mivalia.da3m.ViewCommentActivity;
import com.mivalia.da3m.models.Post;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPostRecyclerAdapter extends RecyclerView.Adapter<MyPostRecyclerAdapter.ViewHolder> {

    /**
     * The constructor stores the caller's list reference, so deletes remove entries from the
     * caller's list as well.
     */
    private List<Post> postList;
    public Context context;

    private Activity activity;

    private FirebaseAnalytics analytics;

    public MyPostRecyclerAdapter(List<Post> postList, Activity activity) {
        this.activity = activity;
        this.postList = postList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_post_list_item, parent, false);
        context = parent.getContext();
        analytics = FirebaseAnalytics.getInstance(context);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Not recyclable, so the listeners and the asynchronous count results stay with the row
        // they were made for.
        holder.setIsRecyclable(false);

        final String post_string = postList.get(position).getPost();
        final String gender = postList.get(position).getGender();

        final String post_id = postList.get(position).getPost_id();

        final String full_name = postList.get(position).getFull_name();

        final int notSeen = postList.get(position).getNot_seen();

        Date unformattedDate = postList.get(position).getTimestamp();

        final String dateString = GetTimeAgo.getTimeAgo(unformattedDate, context);

        holder.setPost(notSeen, post_string, gender, dateString, post_id, full_name);

        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        ImageView deletePostImageView = holder.mView.findViewById(R.id.my_post_list_item_delete);

        deletePostImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null listener on Cancel just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(android.R.drawable.ic_delete)
                        .setTitle(context.getResources().getString(R.string.delete))
                        .setMessage(context.getResources().getString(R.string.delete_post_confirm))
                        .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                        .setPositiveButton(context.getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // A soft delete: a merge writes only the deleted field and keeps
                                // the rest of the post document.
                                Map<String, Object> post = new HashMap<>();
                                post.put("deleted", true);
                                db.collection("posts").document(post_id).set(post, SetOptions.merge());

                                // The snackbar and the analytics event come right after the write
                                // is sent, without waiting for the server result.
                                Snackbar.make(holder.mView, context.getResources().getString(R.string.toast_post_deleted_done), Snackbar.LENGTH_LONG).show();
                                analytics.logEvent("delete_post", new Bundle());

                                // position is the index this row had when it was bound, captured
                                // by the listener.
                                postList.remove(position);
                                notifyDataSetChanged();
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });

        CardView postCard = holder.mView.findViewById(R.id.my_post_list_item_card_view);
        postCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras repeat the values shown in the row, including the unseen count from
                // bind time, so the comment screen gets them without reading the post again.
                Intent intent = new Intent(context, ViewCommentActivity.class);
                intent.putExtra("gender", gender);
                intent.putExtra("dateString", dateString);
                intent.putExtra("post", post_string);
                intent.putExtra("post_id", post_id);
                intent.putExtra("not_seen", notSeen);
                holder.setSeen();

                // Scene transitions exist only from API 21 on; the name in the Pair must match the
                // transition name of the shared card in the opened activity for the animation to
                // link the two.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity,
                            Pair.create((View) holder.mView.findViewById(R.id.my_post_list_item_card_view),
                                    "my_post_list_item_card_view"));
                    context.startActivity(intent, options.toBundle());
                }

                else
                    context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return postList.size();
    }

    /**
     * A single field shared by every row: each comment query writes its count here before showing
     * it, so the value is that of whichever query finished last.
     */
    private int commentNum = 0;

    class ViewHolder extends RecyclerView.ViewHolder {

        private View mView;
        private TextView happy;
        private TextView sad;
        private TextView angry;
        private TextView comment;
        String currentPostId;
        private TextView notSeenTextView;

        ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        /**
         * GONE here, unlike the friends list, so hiding the badge lets the row close the gap.
         */
        void setSeen() {
            notSeenTextView = mView.findViewById(R.id.my_post_list_item_not_seen);
            notSeenTextView.setVisibility(View.GONE);
        }

        /**
         * The name view always gets the "you" string; the two queries finish later and update the
         * counts on this holder's views.
         */
        void setPost(final int notSeen, String post_string, String gender, final String dateString, String post_id, String user) {

            final FirebaseFirestore db = FirebaseFirestore.getInstance();

            TextView postTextView = mView.findViewById(R.id.my_post_list_item_post);
            CircleImageView profileImage = mView.findViewById(R.id.my_post_list_item_image);
            TextView nameTextView = mView.findViewById(R.id.my_post_list_item_user_name);
            TextView dateTimeTextView = mView.findViewById(R.id.my_post_list_item_time_stamp);

            happy = mView.findViewById(R.id.my_post_list_item_happy);
            sad = mView.findViewById(R.id.my_post_list_item_sad);
            angry = mView.findViewById(R.id.my_post_list_item_angry);

            comment = mView.findViewById(R.id.my_post_list_item_comment);
            currentPostId = post_id;

            notSeenTextView = mView.findViewById(R.id.my_post_list_item_not_seen);

            postTextView.setText(post_string);

            nameTextView.setText(context.getResources().getString(R.string.you));

            // A positive count shows the number on the badge, so 2 shows "2"; zero or a negative
            // count hides it.
            if (notSeen > 0) {
                notSeenTextView.setVisibility(View.VISIBLE);
                notSeenTextView.setText(String.valueOf(notSeen));
            }
            else
                notSeenTextView.setVisibility(View.GONE);


            // The comment count is the number of documents in posts/{post_id}/comments; if the
            // read fails the counter keeps its layout text.
            db.collection("posts").document(post_id).collection("comments").get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {

                            if (task.isSuccessful()) {

                                commentNum = task.getResult().size();
                                comment.setText(String.valueOf(commentNum));
                            }
                        }
                    });

            // Each reaction document is counted by its "reaction" field, so documents with happy,
            // happy and sad give 2, 1 and 0; any other value is not counted. equals is called on
            // the field, so every document needs it.
            db.collection("posts").document(post_id).collection("reactions").get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {

                                int happyNum = 0, sadNum = 0, angryNum = 0;

                                for (DocumentSnapshot doc : task.getResult()) {

                                    if (doc.getString("reaction").equals("happy"))
                                        happyNum++;

                                    if (doc.getString("reaction").equals("sad"))
                                        sadNum++;

                                    if (doc.getString("reaction").equals("angry"))
                                        angryNum++;

                                }

                                happy.setText(String.valueOf(happyNum));
                                sad.setText(String.valueOf(sadNum));
                                angry.setText(String.valueOf(angryNum));

                            }

                        }
                    });

            // Any gender other than "Female" gets the male icon.
            if (gender.equals("Female"))
                profileImage.setImageResource(R.drawable.ic_female);
            else
                profileImage.setImageResource(R.drawable.ic_male);

            dateTimeTextView.setText(dateString);
        }
    }
}
