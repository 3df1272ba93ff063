/*
 * Builds four intro slides from localized strings and drawable ids, hands them to a ViewPager
 * through IntroViewPagerAdapter, and wires the start button to open MainActivity. The slides are
 * fixed and created on each onCreate, so nothing is saved between launches.
 */
package com.mivalia.da3m;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.mivalia.da3m.adapters.IntroViewPagerAdapter;
import com.mivalia.da3m.models.IntroItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides that tell a new user what the app offers, shown once after sign-up.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Resources resources = getResources();
        // The order of the adds is the page order in the pager. AccountTest expects exactly four
        // pages, with intro_post_title on the first.
        List<IntroItem> itemList = new ArrayList<>();
        itemList.add(new IntroItem(resources.getString(R.string.intro_post_title),
                resources.getString(R.string.intro_post_description), R.drawable.ic_launcher));
        itemList.add(new IntroItem(resources.getString(R.string.intro_reply_title),
                resources.getString(R.string.intro_reply_description), R.drawable.ic_happy_on));
        itemList.add(new IntroItem(resources.getString(R.string.intro_chat_title),
                resources.getString(R.string.intro_chat_description), R.drawable.ic_messages_on));
        itemList.add(new IntroItem(resources.getString(R.string.intro_coins_title),
                resources.getString(R.string.intro_coins_description), R.drawable.ic_coin_on));

        ViewPager viewPager = findViewById(R.id.intro_view_pager);
        viewPager.setAdapter(new IntroViewPagerAdapter(this, itemList));

        Button start = findViewById(R.id.intro_start_button);
        // The listener does not look at the current page, so the button opens MainActivity from
        // any slide, not just the last.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(IntroActivity.this, MainActivity.class));
                // Finishing takes the intro off the back stack, so Back from MainActivity does not
                // return to the slides.
                finish();
            }
        });
    }
}
