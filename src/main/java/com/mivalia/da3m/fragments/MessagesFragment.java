/*
 * Shows the signed-in user's conversations from their Firestore "messages" subcollection, newest
 * timestamp first, in a RecyclerView. onCreateView opens a live listener on the first 15 documents
 * and a scroll listener, and reaching the bottom calls nextDocument, which listens to the next 10
 * documents after the cursor lastVisible. Both listeners merge document changes into the shared
 * friendList by conv_id: a conversation whose last message changed moves to the top, and the phone
 * vibrates when the fragment is in the foreground and someone else sent that message.
 * onDestroyView removes every listener, and onPause and onResume keep the foreground flag current.
 */
package com.mivalia.da3m.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivalia.da3m.R;
import com.mivalia.da3m.adapters.FriendsRecyclerAdapter;
import com.mivalia.da3m.models.Friend;

import java.util.ArrayList;
import java.util.List;

//Fragment containing a recycler view to show the friends list of the current user
public class MessagesFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayout viewHolder;
    /**
     * Owned by this fragment but shared with the adapter, which is built on the same list; every
     * listener edits it in place and then calls notifyDataSetChanged.
     */
    private List<Friend> friendList;
    private FriendsRecyclerAdapter adapter;
    private FirebaseFirestore db;
    private String currentUserId;
    /**
     * lastVisible is the paging cursor passed to startAfter. lastRequested is the cursor
     * nextDocument last used. Both start null, so they match until the first page sets
     * lastVisible.
     */
    private DocumentSnapshot lastVisible, lastRequested;
    /**
     * The listeners that fill this view's list, removed with the view.
     */
    private List<ListenerRegistration> listeners = new ArrayList<>();
    private boolean firstLoad = true; //True if it's first time loading the list
    private boolean isForegrounded; //Whether the fragment is in the foreground

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        viewHolder = view.findViewById(R.id.fragment_messages_view_holder);
        recyclerView = view.findViewById(R.id.fragment_messages_recycler_view);
        friendList = new ArrayList<>();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        currentUserId = mAuth.getCurrentUser().getUid();
        // The adapter keeps this list reference, so the list must be changed in place and never
        // replaced while the view exists.
        adapter = new FriendsRecyclerAdapter(friendList, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        final MessagesFragment fragment = this;
        final SwipeRefreshLayout refresh = view.findViewById(R.id.fragment_messages_refresh);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 500 ms delay, detaching and reattaching the fragment destroys and
                // rebuilds its view. onDestroyView then removes the old listeners, and
                // onCreateView builds a fresh list and fresh listeners.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Reset so that the rebuilt first page sets the paging cursor again.
                            firstLoad = true;
                            getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
                            adapter.notifyDataSetChanged();
                            refresh.setRefreshing(false);
                        }
                        catch (Exception e){
                            // Any exception is logged, and the spinner is still stopped so it does
                            // not stay on screen.
                            Log.v("Refresh state error: ", e.getMessage());
                            refresh.setRefreshing(false);
                        }
                    }
                }, 500);
            }
        });

        if(mAuth.getCurrentUser() != null){
            listeners.add(db.collection("users").document(currentUserId).collection("messages")
                    .orderBy("timestamp", Query.Direction.DESCENDING).limit(15).addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                    // The error argument is not read. An empty or failed snapshot leaves the list
                    // and the placeholder unchanged.
                    if (documentSnapshots != null && !documentSnapshots.isEmpty()) {
                        //Set last visible if first time loading
                        if(firstLoad)
                            lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                        //Hide the viewholder
                        viewHolder.setVisibility(View.GONE);

                        // Changes are applied one at a time, and the adapter is notified after
                        // each one.
                        for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                            Friend friend = doc.getDocument().toObject(Friend.class);
                            if(friend.getConv_id() == null) //Skip entries without a conversation id
                                continue;
                            // A change that had a position in the previous snapshot is matched to
                            // the list entry with the same conv_id. An old index of -1 means the
                            // document has just entered the results.
                            if(doc.getOldIndex() != -1){ //updated
                                for(int i = 0; i < friendList.size(); i++){
                                    if(friend.getConv_id().equals(friendList.get(i).getConv_id())){
                                        // Example: if the entry at index 3 has a new last message,
                                        // it is removed there and inserted at 0, and entries 0 to
                                        // 2 shift down by one.
                                        if(!friend.getLast_message().equals(friendList.get(i).getLast_message())){ //Friend is sent a new message
                                            friendList.remove(i);
                                            friendList.add(0, friend);
                                            // Vibrates for 100 ms only while the fragment is
                                            // resumed and the sender is not the current user. API
                                            // 26 and later use VibrationEffect; older versions use
                                            // the long overload.
                                            if(isForegrounded && !friend.getLast_message_sender().equals(currentUserId)){
                                                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                                                } else {
                                                    vibrator.vibrate(100);
                                                }
                                            }
                                        }
                                        else{ //Same last message, other details changed
                                            friendList.set(i, friend);
                                        }
                                        break;
                                    }
                                }
                            }
                            else{ //newly added
                                // Whether this catches a duplicate depends on Friend's equals.
                                if(friendList.contains(friend))
                                    continue;
                                // Newest first: the change's index, but no further than the list's
                                // end, since entries without a conv_id are skipped.
                                friendList.add(Math.min(doc.getNewIndex(), friendList.size()), friend);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // Set only after a non-empty snapshot, so an empty first result leaves the
                        // cursor unset.
                        firstLoad = false;
                    }
                }
            }));
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once nothing more can be scrolled downward.
                if (!recyclerView.canScrollVertically(1)){ //Scrolled to bottom
                    nextDocument();
                }
            }
        });
        return view;
    }

    /**
     * Loads the 10 conversations after lastVisible in the same timestamp order. It relies on the
     * cursor set by the first page. Each non-empty page moves the cursor to its own last document,
     * so the next call continues after it. Scroll events at the end repeat until that page has
     * come, so each cursor is asked for once, and none before the first page has set it.
     */
    private void nextDocument() {
        // This compares references, not equality. It returns both before the first page arrives
        // (null == null) and when the current cursor's page has already been requested.
        if (lastVisible == lastRequested)
            return;
        // Recorded before the listener is added, so repeated scroll events during the wait find
        // the two values equal.
        lastRequested = lastVisible;
        listeners.add(db.collection("users").document(currentUserId).collection("messages")
                .orderBy("timestamp", Query.Direction.DESCENDING).startAfter(lastVisible).limit(10).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (documentSnapshots != null && !documentSnapshots.isEmpty()) {
                    // Unlike the first page, every non-empty snapshot of this page moves the
                    // cursor, including later live updates.
                    lastVisible = documentSnapshots.getDocuments().get(documentSnapshots.size() - 1);
                    //Hide the viewholder
                    viewHolder.setVisibility(View.GONE);

                    for (DocumentChange doc : documentSnapshots.getDocumentChanges()) {
                        Friend item = doc.getDocument().toObject(Friend.class);
                        if(item.getConv_id() == null) //Skip entries without a conversation id
                            continue;
                        // Same merge as the first listener: the entry is matched by conv_id, and a
                        // changed last message moves it to index 0.
                        if(doc.getOldIndex() != -1){
                            for(int i = 0; i < friendList.size(); i++){
                                if(item.getConv_id().equals(friendList.get(i).getConv_id())){
                                    if(!item.getLast_message().equals(friendList.get(i).getLast_message())){ //Friend is sent new message
                                        friendList.remove(i);
                                        friendList.add(0, item);
                                        // Same foreground and sender check as the first listener
                                        // before vibrating for 100 ms.
                                        if(isForegrounded && !item.getLast_message_sender().equals(currentUserId)){
                                            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                                            } else {
                                                vibrator.vibrate(100);
                                            }
                                        }
                                    }
                                    else{ //Same last message, other details changed
                                        // Keeps the entry's position and replaces only its
                                        // details.
                                        friendList.set(i, item);
                                    }
                                    break;
                                }
                            }
                        }
                        else{
                            if(friendList.contains(item))
                                continue;
                            // Added to the end, since each later page sorts after everything
                            // already shown.
                            friendList.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Cleared here as well, so a first-page snapshot that arrives afterwards will
                    // not reset the cursor.
                    firstLoad = false;
                }
            }
        }));
    }

    @Override
    public void onDestroyView() {
        // The fragment instance outlives its view across a refresh, so this list would keep
        // growing unless it is emptied.
        super.onDestroyView();
        // A refresh or a new view builds a new list with its own listeners.
        for (ListenerRegistration listener : listeners)
            listener.remove();
        // Cleared so registrations that are already removed are not removed again by the next
        // teardown.
        listeners.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops vibration alerts while the fragment is not resumed.
        isForegrounded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables vibration alerts for incoming messages from other users.
        isForegrounded = true;
    }
}
