/*
 * Runs a one-to-one chat screen over Firestore for the conversation id and peer id passed in the
 * launching intent. Messages live under messages/{conv_id}/messages. A live listener keeps the
 * newest ten in messageList (newest at index 0), and reaching the top of the list pages older ones
 * in through nextDocument. Each participant has a summary document at
 * users/{uid}/messages/{conv_id}: this screen reads the current user's one for nickname, gender,
 * deletion, typing and presence, and writes the peer's one for last message, unread count, typing
 * and presence, so the same code on the peer's device fills the fields read here. Lifecycle
 * callbacks update presence and reset the unread count, and onDestroy removes the three listeners
 * registered in onCreate.
 */
package com.mivalia.da3m;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.mivalia.da3m.adapters.MessagesRecyclerAdapter;
import com.mivalia.da3m.models.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields here are shared by the anonymous listeners: the ids from the intent, the paging cursors,
 * the peer-written online and deleted flags, and the typing flag that limits writes.
 */
public class ChatActivity extends AppCompatActivity
{

    private FirebaseAuth mAuth;
    private FirebaseFirestore db;
    /**
     * conv_id and user_id come from the intent and are non-null past the check in onCreate;
     * userGender stays null until the state listener has read a gender field.
     */
    private String currentUserId, currentUserGender, userGender, conv_id, user_id ;
    private ImageView sendMessage, userImage, editUser;
    private EditText messageEditText;
    private String message;
    private Toolbar toolbar;
    private TextView userName, userState, chatDeleted;
    /**
     * firstLoad separates the first snapshot of the newest-ten listener from later ones.
     * isTypingNowRegistered becomes true after an is_typing true write and false once the text is
     * empty, so only one true write is sent per typing run.
     */
    private  boolean firstLoad = true, isTypingNowRegistered = false;
    /**
     * lastVisible is the oldest loaded message and serves as the startAfter cursor; lastRequested
     * is the cursor last passed to a page query, compared by reference in nextDocument.
     */
    private DocumentSnapshot lastVisible, lastRequested;
    private RecyclerView recyclerView;
    private List<Message> messageList;
    private MessagesRecyclerAdapter adapter;
    /**
     * Static, so it is readable without a reference to an instance; set true in onResume and false
     * in onStop and onBackPressed.
     */
    static boolean isForegrounded;
    /**
     * online and deleted mirror the current user's summary document; online decides whether a sent
     * message raises the peer's unread count.
     */
    private boolean foregroundNoti, online = false, deleted = false;
    /**
     * Unread count passed by the caller, or -1 when the intent carries none.
     */
    private int notSeen;
    private ListenerRegistration firstListener, secondListener, stateListener;
    private String nickName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        messageEditText = findViewById(R.id.chat_edit_text);
        sendMessage = findViewById(R.id.chat_send_message);
        toolbar = findViewById(R.id.chat_toolbar);
        userImage = findViewById(R.id.chat_toolbar_image);
        userName = findViewById(R.id.chat_toolbar_name);
        userState = findViewById(R.id.chat_toolbar_state);
        editUser = findViewById(R.id.chat_toolbar_edit);
        chatDeleted = findViewById(R.id.chat_bottom_deleted_note);

        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        currentUserId = mAuth.getCurrentUser().getUid();
        user_id = getIntent().getStringExtra("user_id");
        conv_id = getIntent().getStringExtra("conv_id");
        // getIntExtra returns -1 when the extra is absent, which onResume treats as unknown.
        notSeen = getIntent().getIntExtra("not_seen", -1);

        // Both ids are needed in every Firestore path below. Returning here means no listener is
        // registered, which is why onDestroy checks each one for null.
        if ((conv_id == null) | (user_id == null))
        {
            Toast.makeText(this, getResources().getString(R.string.conv_no_exist), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // True when the screen was opened from a notification shown in the foreground; it changes
        // what onBackPressed does.
        foregroundNoti = getIntent().getBooleanExtra("foregroundNoti", false);

        recyclerView = findViewById(R.id.chat_recycler_view);
        messageList = new ArrayList<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        linearLayoutManager.setStackFromEnd(true);
        // Reverse layout draws index 0 at the bottom, so the newest message sits just above the
        // input and older messages stack upward.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new MessagesRecyclerAdapter(messageList);
        recyclerView.setAdapter(adapter);

        // Read from default preferences, falling back to "Male"; sent with every message and used
        // for the icons in the origin dialog.
        currentUserGender = PreferenceManager.getDefaultSharedPreferences(this).getString("gender", "Male");

        sendMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Trimmed first, so a message of only spaces counts as empty and is rejected.
                message = messageEditText.getText().toString().trim();
                if(!message.equals(""))
                {
                    sendMessage.setClickable(false);
                    final Map<String, Object> newMessage = new HashMap<>();
                    newMessage.put("from", currentUserId);
                    newMessage.put("to", user_id);
                    newMessage.put("message", message);
                    newMessage.put("gender", currentUserGender);
                    // A server timestamp lets the ordered queries sort messages from both devices
                    // by one clock.
                    newMessage.put("timestamp", FieldValue.serverTimestamp());
                    newMessage.put("conv_id", conv_id);
                    // Clearing the box fires the TextWatcher with empty text, which also writes
                    // is_typing false to the peer's summary.
                    messageEditText.setText("");
                    sendMessage.setClickable(true);

                    // Added under an auto id. Both summary updates run only after this write
                    // succeeds; on failure nothing else happens.
                    db.collection("messages").document(conv_id).collection("messages").add(newMessage).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference)
                        {
                            final Map<String, Object> lastMessage = new HashMap<>();
                            lastMessage.put("last_message", newMessage.get("message"));
                            // online is the peer presence seen by the state listener. When it is
                            // false, the peer's not_seen rises atomically by one, for example from
                            // 2 to 3.
                            if (!online){
                                lastMessage.put("not_seen", FieldValue.increment(1));
                            }
                            lastMessage.put("last_message_sender", currentUserId);
                            lastMessage.put("timestamp", FieldValue.serverTimestamp());

                            // update fails if the peer's summary document does not exist, and the
                            // sender's own summary is written only in the success callback.
                            db.collection("users").document(user_id).collection("messages").document(conv_id).update(lastMessage)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                    // Same map reused for the sender's summary with not_seen
                                    // forced to 0; the key is added here even when the offline
                                    // branch left it out.
                                    lastMessage.put("not_seen", 0);
                                    db.collection("users").document(currentUserId).collection("messages").document(conv_id).update(lastMessage);
                                }
                            });
                        }
                    });
                }
                else
                {
                    messageEditText.setText("");
                    messageEditText.setError(getResources().getString(R.string.error_empty_message));
                }
            }
        });

        // Live query on the newest ten by timestamp. Later snapshots report new messages as ADDED;
        // messages pushed out of the ten come as other change types and are skipped, so already
        // shown history stays in the list.
        firstListener = db.collection("messages").document(conv_id).collection("messages")
                .limit(10).orderBy("timestamp", Query.Direction.DESCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@javax.annotation.Nullable QuerySnapshot queryDocumentSnapshots, @javax.annotation.Nullable FirebaseFirestoreException e) {

                        if (queryDocumentSnapshots != null && !queryDocumentSnapshots.isEmpty())
                        {

                            for (DocumentChange documentChange : queryDocumentSnapshots.getDocumentChanges())
                            {
                                if (documentChange.getType() == DocumentChange.Type.ADDED)
                                {

                                    Message currentMessage = documentChange.getDocument().toObject(Message.class);
                                    // On the first snapshot the changes arrive newest first, so
                                    // appending keeps index 0 newest, and lastVisible becomes the
                                    // tenth (oldest) document, the cursor for nextDocument. Later
                                    // ADDED changes are new messages and are put at the front.
                                    if (firstLoad)
                                    {
                                        lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
                                        messageList.add(currentMessage);

                                    }
                                    else
                                    {
                                        messageList.add(0, currentMessage);
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Position 0 is the bottom under the reverse layout, so this
                                    // brings the newest message into view.
                                    recyclerView.scrollToPosition(0);
                                }
                            }
                            // Cleared only after a non-empty snapshot: in an empty conversation
                            // firstLoad stays true, and the first message sent then takes the
                            // first-load branch and also sets lastVisible.
                            firstLoad = false;
                        }
                    }
                });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // A direction of -1 checks upward; false means the oldest loaded message is in
                // view at the top, so an older page is requested.
                if(!recyclerView.canScrollVertically(-1))
                {
                    nextDocument();
                }
            }
        });

        editUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                final View dialog = LayoutInflater.from(ChatActivity.this).inflate(R.layout.unlimited_input_dialog, null);
                final EditText editText = dialog.findViewById(R.id.unlimited_dialog_edit_text);
                // Prefilled with the name now shown, with the cursor placed at its end.
                editText.setText(userName.getText());
                editText.setSelection(userName.getText().length());
                editText.setHint(ChatActivity.this.getResources().getString(R.string.new_nick_name));
                builder.setView(dialog).setTitle(ChatActivity.this.getResources().getString(R.string.change_nick_name))
                        .setNegativeButton(ChatActivity.this.getResources().getString(R.string.cancel), null)
                        .setPositiveButton(ChatActivity.this.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newNickName = editText.getText().toString().trim();
                                // A blank entry is ignored. The nickname is written only to the
                                // current user's summary, and the state listener then puts it in
                                // the toolbar.
                                if(!newNickName.equals("")) {
                                    Map<String, Object> nameChange = new HashMap<>();
                                    nameChange.put("nick_name", newNickName);
                                    db.collection("users").document(currentUserId).collection("messages").document(conv_id).update(nameChange);
                                }
                            }
                        });
                AlertDialog mdialog = builder.create();
                mdialog.show();
            }
        });

        final ImageView about = findViewById(R.id.chat_toolbar_about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Read once per tap; the dialog shows only if the summary document exists.
                db.collection("users").document(currentUserId).collection("messages").document(conv_id).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {

                        if (documentSnapshot.exists())
                        {
                            String postContent = documentSnapshot.getString("post");
                            String commentContent = documentSnapshot.getString("comment");
                            String commentStarter = documentSnapshot.getString("conv_starter");
                            // Both post and comment are required; if either is missing a toast is
                            // shown instead of the dialog.
                            if (postContent != null && commentContent != null){

                                // The read finishes asynchronously and may return after the
                                // activity has started finishing, when showing a dialog would
                                // fail.
                                if (!ChatActivity.this.isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                                    final View dialog = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_origin_dialog, null);
                                    final TextView postTextView = dialog.findViewById(R.id.chat_origin_post);
                                    final TextView commentTextView = dialog.findViewById(R.id.chat_origin_comment);
                                    final ImageView postUserImage = dialog.findViewById(R.id.chat_origin_poster_image);
                                    final ImageView commentUserImage = dialog.findViewById(R.id.chat_origin_commenter_image);

                                    // conv_starter decides which icon shows whose gender: if the
                                    // current user started the chat, the post icon shows the
                                    // current user's gender and the comment icon the peer's;
                                    // otherwise the two are swapped. Either of the two female
                                    // labels selects the female icon.
                                    if (commentStarter != null)
                                    {
                                        // An exception while choosing icons, for instance while
                                        // userGender is still null before the state listener has
                                        // run, is shown as a long toast and the dialog still
                                        // opens.
                                        try {
                                            if (commentStarter.equals(currentUserId)) {
                                                if (currentUserGender.equals("Female") | currentUserGender.equals("أنثي")) {
                                                    postUserImage.setImageResource(R.drawable.ic_female);
                                                } else {
                                                    postUserImage.setImageResource(R.drawable.ic_male);
                                                }
                                                if (userGender.equals("Female") | userGender.equals("أنثي")) {
                                                    commentUserImage.setImageResource(R.drawable.ic_female);
                                                } else {
                                                    commentUserImage.setImageResource(R.drawable.ic_male);
                                                }
                                            } else {

                                                if (currentUserGender.equals("Female") | currentUserGender.equals("أنثي")) {
                                                    commentUserImage.setImageResource(R.drawable.ic_female);
                                                } else {
                                                    commentUserImage.setImageResource(R.drawable.ic_male);
                                                }
                                                if (userGender.equals("Female") | userGender.equals("أنثي")) {
                                                    postUserImage.setImageResource(R.drawable.ic_female);
                                                } else {
                                                    postUserImage.setImageResource(R.drawable.ic_male);
                                                }
                                            }
                                        }catch (Exception e){Toast.makeText(ChatActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();}
                                    }

                                    postTextView.setText(postContent);
                                    commentTextView.setText(commentContent);
                                    builder.setView(dialog).setTitle(ChatActivity.this.getResources().getString(R.string.chat_origin)).
                                            setPositiveButton(ChatActivity.this.getResources().getString(R.string.ok), null);
                                    AlertDialog mdialog = builder.create();
                                    mdialog.show();
                                }
                            }
                            else
                            {
                            Toast.makeText(ChatActivity.this,
                                           ChatActivity.this.getResources().getString(R.string.no_chat_origin),
                                            Toast.LENGTH_LONG)
                                            .show();
                            }
                        }
                    }
                });
            }
        });
        messageEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every change to empty text writes is_typing false. Typing "hi" from empty writes
                // true once on "h" and nothing on "i" because the flag is already set.
                String newText = s.toString().trim();
                if(newText.equals("")) {
                    isTypingNowRegistered = false;
                    Map<String, Object> typing = new HashMap<>();
                    typing.put("is_typing", false);

                    db.collection("users").document(user_id).collection("messages").document(conv_id).update(typing);
                }
                else if (!isTypingNowRegistered)
                {
                    Map<String, Object> typing = new HashMap<>();
                    typing.put("is_typing", true);

                    db.collection("users").document(user_id).collection("messages").document(conv_id).update(typing);
                    isTypingNowRegistered = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
        // Listens to the current user's own summary, whose presence and typing fields are written
        // by the peer's device.
        stateListener = db.collection("users").document(currentUserId).collection("messages").document(conv_id).addSnapshotListener(new EventListener<DocumentSnapshot>()
        {
            @Override
            public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e)
            {
                if(documentSnapshot != null)
                {
                    nickName = documentSnapshot.getString("nick_name");
                    userName.setText(nickName);

                    userGender = documentSnapshot.getString("gender");
                    if(userGender!=null)
                    {
                        // Only the exact value "Female" swaps the icon; any other value leaves the
                        // layout's default image.
                        if (userGender.equals("Female"))
                        {
                            userImage.setImageResource(R.drawable.ic_female);
                        }
                    }

                    // deleted changes only when the field is present. Once true, the input and
                    // send button are hidden and the note is shown; nothing here shows them again.
                    if (documentSnapshot.getBoolean("deleted") != null) {
                        deleted = documentSnapshot.getBoolean("deleted");
                    }
                    if (deleted) {
                        messageEditText.setVisibility(View.INVISIBLE);
                        sendMessage.setVisibility(View.INVISIBLE);
                        chatDeleted.setVisibility(View.VISIBLE);
                    }

                    // Typing wins over presence, and presence over last seen: with is_typing and
                    // online both true the label reads typing.
                    boolean is_typing = false;
                        if (documentSnapshot.getBoolean("is_typing") != null) {
                            is_typing = documentSnapshot.getBoolean("is_typing");
                        }
                        if (documentSnapshot.getBoolean("online") != null) {
                            // This value also decides in the send handler whether the peer's
                            // unread count is incremented.
                            online = documentSnapshot.getBoolean("online");
                        }

                        if (is_typing) {
                            userState.setText(ChatActivity.this.getResources().getString(R.string.typing));
                            userState.setTextColor(ChatActivity.this.getResources().getColor(R.color.whiteTransparent));
                        } else if (online) {
                            userState.setText(ChatActivity.this.getResources().getString(R.string.online));
                            userState.setTextColor(ChatActivity.this.getResources().getColor(android.R.color.holo_green_light));
                        } else {
                            // When offline with no last_seen field, the label keeps whatever text
                            // it had before.
                            final Timestamp timestamp = (Timestamp) documentSnapshot.get("last_seen");
                            if (timestamp != null) {
                                final Date d = timestamp.toDate();
                                final String time = GetTimeAgo.getTimeAgo(d, ChatActivity.this);
                                userState.setText(time);
                                userState.setTextColor(ChatActivity.this.getResources().getColor(R.color.whiteTransparent));
                            }

                        }
                    }
            }
        });
    }
    /**
     * Loads the next 10 older messages after lastVisible and appends them, which places them above
     * the current ones on screen. Scroll events at the top repeat until that page has come, so each
     * cursor is asked for once; the listener of the page before has delivered and is removed.
     */
    public void nextDocument()
    {
        // Before any message has loaded both cursors are null and equal, so the call returns at
        // once; once a page comes back empty lastVisible stays unchanged, so no further queries
        // are made.
        if (lastVisible == lastRequested)
        {
            return;
        }
        lastRequested = lastVisible;
        // Only one page listener is kept; the previous page's listener is removed before the next
        // one is registered.
        if (secondListener != null) {
            secondListener.remove();
        }
        secondListener = db.collection("messages").document(conv_id).collection("messages")
                .orderBy("timestamp", Query.Direction.DESCENDING).startAfter(lastVisible)
                .limit(10).addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@javax.annotation.Nullable QuerySnapshot queryDocumentSnapshots, @javax.annotation.Nullable FirebaseFirestoreException e)
                    {
                        if (queryDocumentSnapshots != null && !queryDocumentSnapshots.isEmpty())
                        {
                            for (DocumentChange documentChange : queryDocumentSnapshots.getDocumentChanges())
                            {
                                if (documentChange.getType() == DocumentChange.Type.ADDED)
                                {
                                    // Every ADDED change sets the same value, the last document of
                                    // this page, which becomes the cursor for the next page.
                                    lastVisible = queryDocumentSnapshots.getDocuments().get(queryDocumentSnapshots.size() - 1);
                                    Message currentMessage = documentChange.getDocument().toObject(Message.class);
                                    // Appending puts these older messages at the end of the list,
                                    // which the reverse layout draws above the ones already shown.
                                    messageList.add(currentMessage);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
    }
    @Override
    public void onBackPressed()
    {
        // Opened from a foreground notification: MainActivity is started in a new task with the
        // home category, and this screen finishes instead of the normal back navigation.
        if(foregroundNoti)
        {
            final Intent intent = new Intent(ChatActivity.this, MainActivity.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else {super.onBackPressed();}
        // Marks the current user offline in the peer's summary unless the chat is deleted; merge
        // keeps the other fields and creates the document if it is missing.
        if (!deleted) {
            Map<String, Object> setOnline = new HashMap<>();
            setOnline.put("online", false);
            setOnline.put("last_seen", FieldValue.serverTimestamp());
            setOnline.put("is_typing", false);
            db.collection("users").document(user_id).collection("messages").document(conv_id).set(setOnline, SetOptions.merge());
        }
        isForegrounded = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same presence write as on back press, so leaving with back sends it twice; it also
        // covers the app going to the background.
        if (!deleted) {
            Map<String, Object> setOnline = new HashMap<>();
            setOnline.put("online", false);
            setOnline.put("last_seen", FieldValue.serverTimestamp());
            setOnline.put("is_typing", false);
            db.collection("users").document(user_id).collection("messages").document(conv_id).set(setOnline, SetOptions.merge());
        }
        isForegrounded = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the current user's own summary to refresh deleted before announcing presence.
        // online true is written to the peer's summary only when the field is present and false;
        // when it is absent no write happens.
        db.collection("users").document(currentUserId).collection("messages").document(conv_id).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                if (documentSnapshot.getBoolean("deleted") != null) {
                    deleted = documentSnapshot.getBoolean("deleted");
                    if (!deleted) {
                        Map<String, Object> setOnline = new HashMap<>();
                        setOnline.put("online", true);
                        db.collection("users").document(user_id).collection("messages").document(conv_id).set(setOnline, SetOptions.merge());
                    }
                }
            }
        });
        // -1 means no unread count was passed in, so reset it anyway
        if ((notSeen > 0) | (notSeen == -1)) {
            Map<String, Object> setSeen = new HashMap<>();
            setSeen.put("not_seen", 0);
            db.collection("users").document(currentUserId).collection("messages").document(conv_id).update(setSeen);
        }
        isForegrounded = true;
        // Clears all of this app's notifications, not only those for this conversation.
        NotificationManagerCompat.from(this).cancelAll();
    }

    @Override
    protected void onDestroy() {
        // Each registration is removed so no snapshot callback touches the views after
        // destruction; they may be null if onCreate finished early.
        super.onDestroy();
        if (firstListener != null) {
            firstListener.remove();
        }
        if (secondListener != null) {
            secondListener.remove();
        }
        if (stateListener != null) {
            stateListener.remove();
        }
    }
}
