package io.pelvilin.equation.model;

import io.pelvilin.clientdata.recipient.RecipientKey;

/** A call in progress; id is that of its CallRecord. */
public class Call {

    private final long id;
    private final RecipientKey recipientKey;
    private volatile boolean video;

    public Call(long id, RecipientKey recipientKey, boolean video) {
        this.id = id;
        this.recipientKey = recipientKey;
        this.video = video;
    }

    public long getId() {
        return id;
    }

    public RecipientKey getRecipientKey() {
        return recipientKey;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
