/*
 * Mutable holder for one friend's conversation entry: who it is (user_id, nick_name, gender), the
 * latest message with its sender and unread count, and presence (online, is_typing, last_seen).
 * Fields are filled either all at once through the full constructor or one by one through the
 * setters, and nothing is checked. Equality and hashing both depend on conv_id alone, so other
 * fields can change without affecting lookups.
 */
package com.mivalia.da3m.models;

import java.util.Date;

public class Friend {

    private String post, comment;

    private int not_seen;

    private String last_message_sender;

    private boolean is_typing;

    private String conv_id;

    private boolean online;

    private Date last_seen;

    private String user_id;

    private String last_message;

    private String nick_name;

    private Date timestamp;

    private String gender;

    /**
     * Leaves every reference field null, not_seen at 0 and both flags false until the setters fill
     * them in.
     */
    public Friend() {
    }

    /**
     * Parameter order differs from field order: gender comes right after conv_id, and timestamp
     * comes before last_seen. Both dates share the type Date, so swapping them at a call site
     * still compiles.
     */
    public Friend(String post, String comment, int not_seen, String last_message_sender,
                  String conv_id, String gender, boolean is_typing, boolean online,
                  Date timestamp, Date last_seen, String nick_name, String last_message, String user_id) {
        this.post = post;
        this.comment = comment;
        this.not_seen = not_seen;
        this.last_message_sender = last_message_sender;
        this.is_typing = is_typing;
        this.conv_id = conv_id;
        this.last_seen = last_seen;
        this.online = online;
        this.user_id = user_id;
        this.last_message = last_message;
        this.nick_name = nick_name;
        this.timestamp = timestamp;
        this.gender=gender;
    }

    public String getPost() {

        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getNot_seen() {
        return not_seen;
    }

    public void setNot_seen(int not_seen) {
        this.not_seen = not_seen;
    }

    public String getLast_message_sender() {
        return last_message_sender;
    }

    public void setLast_message_sender(String last_message_sender) {
        this.last_message_sender = last_message_sender;
    }

    public boolean isIs_typing() {
        return is_typing;
    }

    public void setIs_typing(boolean is_typing) {
        this.is_typing = is_typing;
    }

    public String getConv_id() {
        return conv_id;
    }

    public void setConv_id(String conv_id) {
        this.conv_id = conv_id;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public Date getLast_seen() {
        return last_seen;
    }

    public void setLast_seen(Date last_seen) {
        this.last_seen = last_seen;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getLast_message() {
        return last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Two Friends are the same conversation when their conv_id is, so a list's contains check
     * finds a conversation that is already listed.
     */
    @Override
    public boolean equals(Object o) {
        // Only conv_id is compared, so entries with different last_message or not_seen values
        // still match. A Friend whose conv_id is null matches no object.
        return o instanceof Friend && conv_id != null && conv_id.equals(((Friend) o).conv_id);
    }

    @Override
    public int hashCode() {
        // Built from the same conv_id as equals, with null mapping to 0. Changing conv_id while
        // the object sits in a hash-based collection leaves it under its old hash.
        return conv_id == null ? 0 : conv_id.hashCode();
    }
}
