/*
 * Shows a feed of posts from the Firestore posts collection, filtered by a category tab, and lets
 * a user spend coins to publish a new post. onCreateView wires up the views, the tab clicks,
 * pull-to-refresh, the new-post button and a bottom-of-list scroll listener. loadData fetches a
 * first page of 8 posts, and nextDocument fetches pages of 5 after the cursor lastVisible; each
 * fetched post passes through sortPost, which filters it and inserts it into postList, the list
 * the adapter renders. The category field holds the current tab, and callbacks compare against it
 * so results for a tab the user has left are ignored.
 */
package com.mivalia.da3m.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.mivalia.da3m.LoginActivity;
import com.mivalia.da3m.R;
import com.mivalia.da3m.adapters.PostRecyclerAdapter;
import com.mivalia.da3m.models.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment {

    /**
     * Backing list shared with every adapter built here. It is cleared and refilled in place, and
     * sortPost is the only place posts are added, so notifyDataSetChanged always reflects it.
     */
    private List<Post> postList;
    private RecyclerView recyclerView;
    private PostRecyclerAdapter adapter;
    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    private String currentUserId;
    /**
     * Firestore paging cursor: the last document of the most recent page. It stays null until a
     * first page arrives, which keeps nextDocument from querying. loadData sets it only while
     * firstLoad is true, and nextDocument sets it after every non-empty page.
     */
    private DocumentSnapshot lastVisible;
    /**
     * firstLoad marks that the next loadData result is the first page of a tab; it decides whether
     * lastVisible is set and how sortPost inserts. It is set true before each reload and false
     * once a non-empty page is handled. loadingPage blocks overlapping nextDocument requests while
     * one is in flight.
     */
    private boolean firstLoad = true, loadingPage = false;
    private TextView relationship;
    private TextView all;
    private TextView education;
    private TextView family;
    private TextView financial;
    private TextView social;
    private TextView religious;
    private TextView sexual;
    private TextView others;
    private FloatingActionButton plusButton;
    private SharedPreferences prefs;
    /**
     * Copies of the stored coin and reputation values. They are reread from preferences on each
     * plus-button click and used by the post dialog callback, where coins is reduced after a
     * successful post.
     */
    private int coins, reputation;
    private FirebaseAnalytics analytics;
    private View homeView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RadioGroup categoryGroup;
    /**
     * Key of the selected tab, starting at All. Async callbacks compare the key they captured with
     * this field to tell whether the user has switched tabs since the query started.
     */
    private String category = "All";

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        homeView = inflater.inflate(R.layout.fragment_home, container, false);

        swipeRefreshLayout = homeView.findViewById(R.id.home_swipe_refresh);

        // Pull-to-refresh waits 800 ms on the main thread before refreshPage clears and refetches
        // the list. refreshPage stops the spinner as soon as the query is issued, not when it
        // returns.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshPage();
                    }
                }, 800);
            }
        });

        relationship = homeView.findViewById(R.id.home_category_relationship);
        all = homeView.findViewById(R.id.home_category_all);
        education = homeView.findViewById(R.id.home_category_education);
        family = homeView.findViewById(R.id.home_category_family);
        financial = homeView.findViewById(R.id.home_category_financial);
        social = homeView.findViewById(R.id.home_category_social);
        religious = homeView.findViewById(R.id.home_category_religious);
        sexual = homeView.findViewById(R.id.home_category_sexual);
        others = homeView.findViewById(R.id.home_category_others);

        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        // The uid is read without a null check, so a signed-in user is a precondition for creating
        // this view. The value is later written as user_id on new posts and used as the key of the
        // users document.
        currentUserId = mAuth.getCurrentUser().getUid();
        analytics = FirebaseAnalytics.getInstance(getContext());
        plusButton = homeView.findViewById(R.id.home_plus_button);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        recyclerView = homeView.findViewById(R.id.home_recycler_view);
        postList = new ArrayList<>();
        // The adapter is given postList itself, so later clears and additions to the list show up
        // after notifyDataSetChanged without rebinding.
        adapter = new PostRecyclerAdapter(postList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Default Category Tab
        loadData(category);

        // One listener serves all nine tab views. It resets the list and paging state, maps the
        // clicked view id to the category key used in Firestore queries, starts loading that key
        // and highlights the clicked tab.
        View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Load New Tab
                firstLoad = true;
                // Clearing the list and showing the default background happen before the query
                // runs, so the old tab's posts disappear at once. loadData hides the background
                // again only if the new tab returns posts that pass sortPost.
                postList.clear();
                LinearLayout layout = homeView.findViewById(R.id.home_default_background);
                layout.setVisibility(View.VISIBLE);

                TextView textView = (TextView) view;

                // An id that matches no case would leave category unchanged; since only the nine
                // tab views get this listener, each click sets one of the nine keys.
                switch (textView.getId()) {
                    case R.id.home_category_all:
                        category = "All";
                        break;
                    case R.id.home_category_relationship:
                        category = "Relationship";
                        break;
                    case R.id.home_category_education:
                        category = "Education";
                        break;
                    case R.id.home_category_family:
                        category = "Family";
                        break;
                    case R.id.home_category_financial:
                        category = "Financial";
                        break;
                    case R.id.home_category_social:
                        category = "Social";
                        break;
                    case R.id.home_category_religious:
                        category = "Religious";
                        break;
                    case R.id.home_category_sexual:
                        category = "Sexual";
                        break;
                    case R.id.home_category_others:
                        category = "Others";
                        break;
                }

                loadData(category);
                // A fresh adapter is built on the same postList and attached after loadData has
                // started. The query completes later, and its callback calls notifyDataSetChanged
                // on the adapter field, which by then points at this new adapter.
                adapter = new PostRecyclerAdapter(postList);
                adapter.notifyDataSetChanged();
                recyclerView.setAdapter(adapter);

                //Switch off all Categories
                switchOffCategories();

                // switchOffCategories has just reset every tab, so only the clicked tab ends up
                // with the on background and white text.
                textView.setBackground(getResources().getDrawable(R.drawable.category_background_on));
                textView.setTextColor(getResources().getColor(android.R.color.white));
            }
        };

        // Firing Click Listeners here:
        all.setOnClickListener(categoryClickListener);
        relationship.setOnClickListener(categoryClickListener);
        education.setOnClickListener(categoryClickListener);
        family.setOnClickListener(categoryClickListener);
        financial.setOnClickListener(categoryClickListener);
        social.setOnClickListener(categoryClickListener);
        religious.setOnClickListener(categoryClickListener);
        sexual.setOnClickListener(categoryClickListener);
        others.setOnClickListener(categoryClickListener);

        // The new-post button checks reputation before coins: a negative reputation blocks posting
        // even with enough coins, and otherwise at least 5 coins are needed. Example: reputation 0
        // with 4 coins shows the not-enough-coins message, while reputation -1 with 20 coins shows
        // the bad-reputation message.
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retrieving SharedPreferences Data:
                coins = prefs.getInt("coins", 0);
                reputation = prefs.getInt("reputation", 0);

                if (reputation < 0){
                    Snackbar.make(homeView, getResources().getString(R.string.bad_reputation), Snackbar.LENGTH_LONG).show();
                }
                else if (coins >= 5){

                    // With no signed-in user, the button sends the user to LoginActivity and
                    // finishes the host activity instead of opening the dialog.
                    if (mAuth.getCurrentUser() == null) {
                        Intent intentToLogin = new Intent(getContext(), LoginActivity.class);
                        startActivity(intentToLogin);
                        getActivity().finish();
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final View dialogView = LayoutInflater.from(homeView.getContext()).inflate(R.layout.new_post_dialog, null);

                    final EditText postEditText = dialogView.findViewById(R.id.new_post_edittext);
                    TextView note = dialogView.findViewById(R.id.new_post_note);
                    categoryGroup = dialogView.findViewById(R.id.new_post_category_group);
                    // The note shows the balance read at click time; for example, 12 stored coins
                    // appear as 12 between the two string resources.
                    note.setText(getResources().getString(R.string.new_post_coins_note) + " " + coins + " " + getResources().getString(R.string.coins));

                    builder.setView(dialogView);

                    // Cancel has no listener and just closes the dialog. Submit does nothing when
                    // the trimmed text is empty, so a blank post costs no coins.
                    builder.setNegativeButton(getResources().getString(R.string.cancel), null)
                            .setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String post = postEditText.getText().toString().trim();

                                    if (!post.equals("")){

                                        // This local key shadows the tab field and belongs to the
                                        // new post only. It stays Others when no radio button is
                                        // checked, because getCheckedRadioButtonId then returns -1
                                        // and findViewById finds no view.
                                        String category = "Others";
                                        // Get Clicked Category
                                        RadioButton radioButton = dialogView.findViewById(categoryGroup.getCheckedRadioButtonId());
                                        if (radioButton != null){
                                            // The checked button's displayed label is turned into
                                            // the English key stored in the category field, which
                                            // is the same set of keys the tab listener queries on.
                                            // A label that matches none of these checks is stored
                                            // unchanged.
                                            String getClickedCategory =radioButton.getText().toString();
                                            if (getClickedCategory.equals("الكل")){getClickedCategory = "All";}
                                            if (getClickedCategory.equals("عاطفية")){getClickedCategory = "Relationship";}
                                            if (getClickedCategory.equals("دراسية")){getClickedCategory = "Education";}
                                            if (getClickedCategory.equals("عائلية")){getClickedCategory = "Family";}
                                            if (getClickedCategory.equals("مالية")){getClickedCategory = "Financial";}
                                            if (getClickedCategory.equals("اجتماعية")){getClickedCategory = "Social";}
                                            if (getClickedCategory.equals("دينية")){getClickedCategory = "Religious";}
                                            if (getClickedCategory.equals("+18")){getClickedCategory = "Sexual";}
                                            if (getClickedCategory.equals("\u0623\u062e\u0631\u064a")){getClickedCategory = "Others";}
                                            category = getClickedCategory;
                                        }

                                        // Save New Post in Cloud Firestore
                                        Map<String, Object> postData = new HashMap<>();
                                        postData.put("post", post);
                                        postData.put("user_id", currentUserId);
                                        postData.put("age", prefs.getInt("age", 0));
                                        postData.put("full_name", prefs.getString("full_name", ""));
                                        postData.put("gender", prefs.getString("gender", ""));
                                        postData.put("timestamp", FieldValue.serverTimestamp());
                                        postData.put("deleted", false);
                                        postData.put("reports", 0);
                                        postData.put("rewards", 5);
                                        postData.put("category", category);
                                        postData.put("not_seen", 0);
                                        postData.put("reputation", reputation);
                                        // Publishing is three chained writes. First the map is
                                        // added to posts to get a generated id. Then the same map
                                        // is copied into the user's own posts subcollection under
                                        // that id. Finally that id is merged into the posts
                                        // document as post_id. Coins are spent only after the last
                                        // write succeeds.
                                        db.collection("posts").add(postData).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                                            @Override
                                            public void onComplete(@NonNull Task<DocumentReference> task) {
                                                if (task.isSuccessful()){
                                                    final String postPath = task.getResult().getId();
                                                    db.collection("users").document(currentUserId).collection("posts").document(postPath).set(postData).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            // The outcome of the subcollection copy is not
                                                            // checked; the post_id merge starts once that write
                                                            // completes, whatever its result.
                                                            Map<String, Object> postIdData = new HashMap<>();
                                                            postIdData.put("post_id", postPath);
                                                            // SetOptions.merge adds post_id next to the fields
                                                            // already written instead of replacing the document.
                                                            db.collection("posts").document(postPath).set(postIdData, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                    if (task.isSuccessful()) {
                                                                        // Post added successfully; the user may have left the screen meanwhile
                                                                        if (isAdded()) {
                                                                            Snackbar.make(homeView, getResources().getString(R.string.post_added), Snackbar.LENGTH_LONG).show();
                                                                        }

                                                                        // Spend 5 Coins on each New Post
                                                                        coins = coins - 5;

                                                                        // The deducted balance is stored in preferences and
                                                                        // also merged into the users document, for example
                                                                        // 12 becoming 7. The Firestore write has no
                                                                        // completion handling.
                                                                        SharedPreferences.Editor editor = prefs.edit();
                                                                        editor.putInt("coins", coins);
                                                                        editor.apply();

                                                                        Map<String, Object> coinsData = new HashMap<>();
                                                                        coinsData.put("coins", coins);
                                                                        db.collection("users").document(currentUserId).set(coinsData, SetOptions.merge());

                                                                        // Firebase Analytics
                                                                        Bundle spendCoinsAnalytics = new Bundle();
                                                                        spendCoinsAnalytics.putInt("quantity", 5);
                                                                        spendCoinsAnalytics.putString("item_name", "Coins");
                                                                        // Two analytics events are logged for each post:
                                                                        // coins_spent with quantity 5 and item_name Coins,
                                                                        // and new_post with no parameters.
                                                                        analytics.logEvent("coins_spent", spendCoinsAnalytics);
                                                                        analytics.logEvent("new_post", new Bundle());

                                                                        // Refresh Fragment
                                                                        if (isAdded()) {
                                                                            // Reloading the current tab lets the new post appear
                                                                            // among the newest, since both queries sort by
                                                                            // timestamp in descending order.
                                                                            refreshPage();
                                                                        }

                                                                    } else {
                                                                        // When the post_id merge fails, only a connection
                                                                        // toast is shown and no coins are deducted, though
                                                                        // the posts document was already added.
                                                                        Toast.makeText(homeView.getContext(), homeView.getResources().getString(R.string.toast_check_internet_connection), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                } else {
                                                    // When the first add fails nothing has been written,
                                                    // and only the connection toast appears.
                                                    Toast.makeText(homeView.getContext(), homeView.getResources().getString(R.string.toast_check_internet_connection), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                    }
                                }
                            });


                    // Because taps outside the dialog are ignored, the typed text is not lost to a
                    // stray touch.
                    final AlertDialog dialog = builder.create();

                    // Disabling dismiss by tapping outside of the dialog
                    dialog.setCanceledOnTouchOutside(false);

                    dialog.show();
                }

                else { Snackbar.make(homeView, getResources().getString(R.string.toast_not_enough_coins), Snackbar.LENGTH_LONG).show(); }

            }
        });

        // From API 23, scroll changes on the layout's NestedScrollView drive paging and the plus
        // button, because View.OnScrollChangeListener exists only from that level. Older versions
        // listen on the RecyclerView instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final NestedScrollView nestedScrollView = homeView.findViewById(R.id.home_nested_scroll_view);

            nestedScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View scrolledView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    // canScrollVertically(1) is false once no further downward scroll is possible.
                    // This holds on every scroll event at the bottom, and the loadingPage and
                    // cursor checks in nextDocument keep that to one request at a time.
                    if(!nestedScrollView.canScrollVertically(1)){
                        // Bottom of scroll view is reached
                        nextDocument(category);
                    }

                    // Scrolling up shows the plus button and scrolling down hides it; the isShown
                    // checks make each call happen only when the visible state actually changes.
                    if (scrollY < oldScrollY && !plusButton.isShown()) {
                        plusButton.show();
                    }

                    if (scrollY > oldScrollY && plusButton.isShown()) {
                        plusButton.hide();
                    }

                }
            });

        } else {

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                    // Same bottom test as the API 23 branch, applied to the RecyclerView itself.
                    if(!recyclerView.canScrollVertically(1)){
                        // Bottom of scroll view is reached
                        nextDocument(category);
                    }

                    // dy is the vertical scroll delta, negative when scrolling up and positive
                    // when scrolling down, so the plus button follows the same show and hide rule
                    // as the other branch.
                    if (dy < 0 && !plusButton.isShown()) {
                        plusButton.show();
                    }

                    if (dy > 0 && plusButton.isShown()) {
                        plusButton.hide();
                    }

                }
            });
        }

        return homeView;

    }

    /**
     * Clears the list, sets firstLoad back to true and reloads the first page of the current tab.
     * The spinner is stopped right after the asynchronous query is issued. Any exception thrown in
     * these steps ends in a connection toast, and the spinner is stopped there as well.
     */
    private void refreshPage() {
        try {
            postList.clear();
            adapter.notifyDataSetChanged();
            firstLoad = true;
            loadData(category);
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            Toast.makeText(getContext(), getResources().getString(R.string.toast_check_internet_connection), Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Decides whether a fetched post enters postList and where. startMethod 1 comes from loadData
     * and 2 from nextDocument.
     */
    private void sortPost(Post myPost, int startMethod) {

        // Posts with 10 or more reports are skipped. For example, 9 reports are kept and 10 are
        // dropped.
        if (myPost.getReports() < 10){

            if (myPost.category.equals("Sexual")){
                // Only show this post to users of the same gender
                String gender = prefs.getString("gender", "gender");
                if (gender.equals(myPost.getGender())){
                    // A first page and every later page (startMethod 2) are appended, which keeps
                    // the newest-first order of the query. A startMethod 1 result that arrives
                    // after the first load is placed at index 0, the top of the list.
                    if (startMethod == 1) {
                        if (firstLoad) {
                            postList.add(myPost);
                        } else {
                            postList.add(0, myPost);
                        }
                    }
                    else {
                        postList.add(myPost);
                    }
                }
            }
            else {
                if (startMethod == 1) {
                    if (firstLoad) {
                        postList.add(myPost);
                    } else {
                        postList.add(0, myPost);
                    }
                }
                else {
                    postList.add(myPost);
                }
            }

        }

    }

    // Results for a tab that the user has left meanwhile are dropped.
    private void loadData(final String category){

        // All queries every non-deleted post, and other keys add an equality filter on category.
        // Both take the 8 newest by timestamp. When signed out or offline nothing is queried, and
        // the list stays as it is.
        if (category.equals("All")) {
            if (mAuth.getCurrentUser() != null) {
                // User logged in
                if (isNetworkConnected()) {
                    db.collection("posts").limit(8)
                            .whereEqualTo("deleted", false)
                            .orderBy("timestamp", Query.Direction.DESCENDING).get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    // A failed or empty result changes nothing, so firstLoad stays
                                    // true and lastVisible keeps its old value.
                                    if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()
                                            && category.equals(HomeFragment.this.category)) {

                                        if (firstLoad) {
                                            // Get the last visible document
                                            lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                        }

                                        for (DocumentChange doc : task.getResult().getDocumentChanges()) {

                                            if (doc.getType() == DocumentChange.Type.ADDED) {

                                                Post myPost = doc.getDocument().toObject(Post.class);
                                                // The model's id is taken from the snapshot's
                                                // document id, not from the stored post_id field.
                                                myPost.setPost_id(doc.getDocument().getId());
                                                sortPost(myPost, 1);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                        // getItemCount counts only posts that passed sortPost, so
                                        // a page whose posts were all filtered out leaves the
                                        // default background showing.
                                        if (adapter.getItemCount() != 0) {
                                            // Hide Default Background
                                            LinearLayout mLayout = homeView.findViewById(R.id.home_default_background);
                                            mLayout.setVisibility(View.GONE);
                                        }

                                        // Cleared only after a non-empty page, so any later
                                        // startMethod 1 result for this tab is inserted at the top
                                        // by sortPost.
                                        firstLoad = false;
                                    }

                                }
                            });
                }
            }
        } else {
            // Load Other Filter Data
            if (mAuth.getCurrentUser() != null) {
                // User logged in
                if (isNetworkConnected()) {
                    // Same flow as the All branch, with the extra category filter applied to the
                    // query.
                    db.collection("posts").limit(8)
                            .whereEqualTo("deleted", false)
                            .whereEqualTo("category", category)
                            .orderBy("timestamp", Query.Direction.DESCENDING).get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()
                                            && category.equals(HomeFragment.this.category)) {

                                        if (firstLoad) {
                                            // Get the last visible document
                                            lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                        }

                                        for (DocumentChange doc : task.getResult().getDocumentChanges()) {

                                            if (doc.getType() == DocumentChange.Type.ADDED) {

                                                Post myPost = doc.getDocument().toObject(Post.class);
                                                myPost.setPost_id(doc.getDocument().getId());
                                                sortPost(myPost, 1);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                        if (adapter.getItemCount() != 0) {
                                            // Hide Default Background
                                            LinearLayout mLayout = homeView.findViewById(R.id.home_default_background);
                                            mLayout.setVisibility(View.GONE);
                                        }

                                        firstLoad = false;
                                    }

                                }
                            });
                }
            }
        }

    }

    private void nextDocument(final String category){

        // Scroll events at the bottom repeat until the page has come: one page is asked for at a
        // time, and none before a first page has set the cursor. A page for a tab that the user
        // has left meanwhile is dropped.
        if (lastVisible == null || loadingPage) {
            return;
        }
        // Pages of 5 start after lastVisible, with the same filters and ordering as loadData. With
        // the cursor at the 8th post, the next call asks for posts 9 to 13, newest first.
        if (category.equals("All")) {
            if (isNetworkConnected()) {
                loadingPage = true;
                db.collection("posts").orderBy("timestamp", Query.Direction.DESCENDING)
                        .whereEqualTo("deleted", false)
                        .startAfter(lastVisible).limit(5)
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // loadingPage is released before the result checks, so a failed, empty or
                        // stale page still lets the next bottom-of-list scroll try again.
                        loadingPage = false;
                        if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()
                                && category.equals(HomeFragment.this.category)) {

                            // Get the last visible document
                            lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);

                            for (DocumentChange doc : task.getResult().getDocumentChanges()) {

                                if (doc.getType() == DocumentChange.Type.ADDED) {

                                    Post myPost = doc.getDocument().toObject(Post.class);
                                    myPost.setPost_id(doc.getDocument().getId());
                                    // startMethod 2 appends, so older posts go below the ones
                                    // already shown.
                                    sortPost(myPost, 2);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }
                    }
                });
            }
        } else {
            // Load Other Filter Data
            if (isNetworkConnected()) {
                loadingPage = true;
                db.collection("posts").orderBy("timestamp", Query.Direction.DESCENDING)
                        .whereEqualTo("deleted", false)
                        .whereEqualTo("category", category)
                        .startAfter(lastVisible).limit(5)
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // Released here for the same reason as in the All branch, before any
                        // result check.
                        loadingPage = false;
                        if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()
                                && category.equals(HomeFragment.this.category)) {

                            // Get the last visible document
                            lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);

                            for (DocumentChange doc : task.getResult().getDocumentChanges()) {

                                if (doc.getType() == DocumentChange.Type.ADDED) {

                                    Post myPost = doc.getDocument().toObject(Post.class);
                                    myPost.setPost_id(doc.getDocument().getId());
                                    sortPost(myPost, 2);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }
                    }
                });
            }
        }

    }

    /**
     * True only when there is an active network and it reports itself as connected; with no active
     * network, getActiveNetworkInfo returns null and the result is false. It calls getActivity(),
     * so it is only usable while the fragment is attached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Sets all nine tab views to the off background and the primary text color. The tab click
     * listener then highlights just the chosen tab.
     */
    private void switchOffCategories() {
        all.setBackground(getResources().getDrawable(R.drawable.category_background_off));
        relationship.setBackground(getResources().getDrawable(R.drawable.category_background_off));
        education.setBackground(getResources().getDrawable(R.drawable.category_background_off));
        family.setBackground(getResources().getDrawable(R.drawable.category_background_off));
        financial.setBackground(getResources().getDrawable(R.drawable.category_background_off));
        social.setBackground(getResources().getDrawable(R.drawable.category_background_off));
        religious.setBackground(getResources().getDrawable(R.drawable.category_background_off));
        others.setBackground(getResources().getDrawable(R.drawable.category_background_off));
        sexual.setBackground(getResources().getDrawable(R.drawable.category_background_off));

        all.setTextColor(getResources().getColor(R.color.primary_text_color));
        relationship.setTextColor(getResources().getColor(R.color.primary_text_color));
        education.setTextColor(getResources().getColor(R.color.primary_text_color));
        family.setTextColor(getResources().getColor(R.color.primary_text_color));
        financial.setTextColor(getResources().getColor(R.color.primary_text_color));
        social.setTextColor(getResources().getColor(R.color.primary_text_color));
        religious.setTextColor(getResources().getColor(R.color.primary_text_color));
        others.setTextColor(getResources().getColor(R.color.primary_text_color));
        sexual.setTextColor(getResources().getColor(R.color.primary_text_color));
    }

}
