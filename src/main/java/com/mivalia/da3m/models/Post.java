/*
 * Data holder for a post, filled by property name through the no-arg constructor and getter and
 * setter pairs. It carries the text, the author's id, name and gender, the reputation, counters
 * for unseen items and reports, and a timestamp. category is a public field with no accessor.
 */
package com.mivalia.da3m.models;

import java.util.Date;

public class Post {

    private String post, gender, post_id, user_id, full_name;

    /**
     * This is a primitive, unlike Comment's Boolean, so a missing admin value reads as false
     * rather than null.
     */
    private boolean admin;

    /**
     * Counters default to 0 when never set.
     */
    private int reputation, not_seen, reports;

    private Date timestamp;

    /**
     * Read directly by HomeFragment.
     */
    public String category;

    public Post() {
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    /**
     * True for a post of the app's team.
     */
    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public int getReputation() {
        return reputation;
    }

    public void setReputation(int reputation) {
        this.reputation = reputation;
    }

    public int getNot_seen() {
        return not_seen;
    }

    public void setNot_seen(int not_seen) {
        this.not_seen = not_seen;
    }

    public int getReports() {
        return reports;
    }

    public void setReports(int reports) {
        this.reports = reports;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
