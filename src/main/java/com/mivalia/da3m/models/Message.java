/*
 * One chat message as a bean: the sender's id, the text, a gender and the send time. A no-arg
 * constructor and setters let a mapper fill it by property name. Extra stored fields such as "to"
 * or "conv_id" have no property here.
 */
package com.mivalia.da3m.models;

import java.util.Date;

public class Message {

    /**
     * ChatTest writes "from" as the sending user's uid.
     */
    private String from, message, gender;

    private Date timestamp;

    public Message() {
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
