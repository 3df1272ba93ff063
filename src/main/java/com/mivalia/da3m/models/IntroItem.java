/*
 * Slide content for IntroActivity: a title, a description and a drawable resource id, set only in
 * the constructor and never changed, since there are no setters.
 */
package com.mivalia.da3m.models;

public class IntroItem {

    private String title, description;

    /**
     * This holds a resource id such as R.drawable.ic_launcher, not an image.
     */
    private int imageResId;

    public IntroItem(String title, String description, int imageResId) {
        this.title = title;
        this.description = description;
        this.imageResId = imageResId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getImageResId() {
        return imageResId;
    }
}
