/*
 * Supplies the intro screens of a ViewPager, one page for each IntroItem, showing that item's
 * image, title and description. instantiateItem inflates a page, adds it to the container and
 * returns the view itself as the page key, which is why isViewFromObject compares by identity and
 * destroyItem removes that same view.
 */
package com.mivalia.da3m.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.mivalia.da3m.R;
import com.mivalia.da3m.models.IntroItem;

import java.util.List;

public class IntroViewPagerAdapter extends PagerAdapter {

    Context context;
    List<IntroItem> itemList;

    public IntroViewPagerAdapter(Context context, List<IntroItem> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so no layout params come from the container; the view is
        // attached by addView below.
        View view = inflater.inflate(R.layout.intro_screen, null);

        ImageView slideImg = view.findViewById(R.id.intro_screen_image);
        TextView slideTitle = view.findViewById(R.id.intro_screen_title);
        TextView slideDescription = view.findViewById(R.id.intro_screen_description);

        slideTitle.setText(itemList.get(position).getTitle());
        slideDescription.setText(itemList.get(position).getDescription());
        slideImg.setImageResource(itemList.get(position).getImageResId());

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Works because instantiateItem returns the page view itself as the key.
        return view == o;
    }
}
