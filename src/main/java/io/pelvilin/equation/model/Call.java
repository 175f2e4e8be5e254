package io.pelvilin.equation.model;

import io.pelvilin.clientdata.recipient.RecipientKey;

public class Call {
    private final long id;
    private volatile boolean video;

    public Call(long id, RecipientKey recipientKey, boolean video) {
        this.id = id;
        this.video = video;
    }

    public long getId() { return id; }
    public boolean isVideo() { return video; }
    public void setVideo(boolean video) { this.video = video; }
}
