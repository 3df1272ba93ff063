/*
 * Shows chat messages as RecyclerView rows with their text and a relative time from GetTimeAgo.
 * The Context taken in onCreateViewHolder is used for strings, colors and the clipboard. A message
 * whose sender id matches the signed-in user is moved to the right edge with no avatar and white
 * text on a rounded background; other messages show a gender avatar with the layout's default
 * placement. Long-pressing a message copies its text to the clipboard.
 */
package com.mivalia.da3m.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.mivalia.da3m.GetTimeAgo;
import com.mivalia.da3m.R;
import com.mivalia.da3m.models.Message;

import java.util.Date;
import java.util.List;

public class MessagesRecyclerAdapter extends RecyclerView.Adapter<MessagesRecyclerAdapter.ViewHolder> {

    private List<Message> messageList;
    public Context context;

    /**
     * Read during binding to tell the user's own messages from the other person's, so a user must
     * be signed in whenever rows are bound.
     */
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();

    public MessagesRecyclerAdapter(List<Message> messageList) {
        this.messageList = messageList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_list_item, parent, false);
        context = parent.getContext();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Not recyclable, so the layout-rule changes made for own messages never carry over to
        // another position.
        holder.setIsRecyclable(false);

        Date unformattedDate = messageList.get(position).getTimestamp();
        String dateString = GetTimeAgo.getTimeAgo(unformattedDate, context);

        String from = messageList.get(position).getFrom();
        String gender = messageList.get(position).getGender();

        holder.setMessage(messageList.get(position).getMessage(), gender, from, dateString);
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private View mView;

        ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        void setMessage(final String message, String gender, String from, String dateString) {

            ImageView profileImage = mView.findViewById(R.id.message_list_item_image);
            TextView messageTextView = mView.findViewById(R.id.message_list_item_message);
            TextView timestampTextView = mView.findViewById(R.id.message_list_item_timestamp);
            ConstraintLayout messageContainer = mView.findViewById(R.id.message_list_item_message_container);

            // equals is called on gender, so every Message needs a non-null gender; any value
            // other than "Female" shows the male icon.
            if (gender.equals("Female"))
                profileImage.setImageResource(R.drawable.ic_female);
            else
                profileImage.setImageResource(R.drawable.ic_male);

            messageTextView.setText(message);
            timestampTextView.setText(dateString);

            // Returning true consumes the long press, so no click handling follows it.
            messageTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Message", message);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, context.getResources().getString(R.string.message_copied), Toast.LENGTH_SHORT).show();

                    return true;
                }
            });

            // Only own messages change the layout; other messages keep the placement, avatar and
            // colors from message_list_item.
            if (mAuth.getCurrentUser().getUid().equals(from)) {
                profileImage.setVisibility(View.GONE);

                // The cast requires the container's parent to be a RelativeLayout;
                // ALIGN_PARENT_RIGHT pins the bubble to the right, and removing END_OF frees it
                // from sitting after the hidden avatar.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.removeRule(RelativeLayout.END_OF);

                messageContainer.setBackgroundResource(R.drawable.rounded_message);
                messageTextView.setTextColor(context.getResources().getColor(android.R.color.white));
                timestampTextView.setTextColor(context.getResources().getColor(android.R.color.white));

                // Setting the params again applies the changed rules to the view.
                messageContainer.setLayoutParams(params);
            }
        }
    }
}
