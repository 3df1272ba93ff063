/*
 * Plain data holder for a reply to a post, with a no-arg constructor and a getter and setter for
 * each field. Their snake_case names fix the property names that a bean-style mapper reads and
 * writes. Unset numeric and boolean fields keep Java defaults, except admin, which can stay null.
 */
package com.mivalia.da3m.models;

import java.util.Date;

public class Comment {

    private String gender, user_id, comment, post, comment_id, post_id, user_name;

    /**
     * An unset reputation reads as 0, and an unset rewarded reads as false.
     */
    private int reputation;

    private boolean rewarded;

    /**
     * Null when the document has no admin field.
     */
    private Boolean admin;

    private Date timestamp;

    public Comment() {
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getComment_id() {
        return comment_id;
    }

    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public int getReputation() {
        return reputation;
    }

    public void setReputation(int reputation) {
        this.reputation = reputation;
    }

    /**
     * The boolean getter starts with "get" rather than "is"; bean mappers still name the property
     * "rewarded".
     */
    public boolean getRewarded() {
        return rewarded;
    }

    public void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    /**
     * Callers must check for null before unboxing this, for example by comparing it with
     * Boolean.TRUE.
     */
    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
