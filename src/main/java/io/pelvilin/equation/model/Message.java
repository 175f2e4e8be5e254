package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public class Message {
    private final String content;
    private UserKey senderKey;
    private RecipientKey receiverKey;
    private List<BodyRange> bodyRanges;
    private MessageKey quotedMessageKey;
    private long origTimestamp;
    private long timestamp;
    private int expiration;
    private long expireTimestamp;

    public Message(String content) {
        this.content = content;
    }

    public String getContent() { return content; }
    public UserKey getSenderKey() { return senderKey; }
    public RecipientKey getReceiverKey() { return receiverKey; }
    public List<BodyRange> getBodyRanges() { return bodyRanges; }
    public MessageKey getQuotedMessageKey() { return quotedMessageKey; }
    // the sent time of the message this one edits; 0 when it is no edit
    public long getOrigTimestamp() { return origTimestamp; }
    public void setExpiration(int expiration) { this.expiration = expiration; }
    public void setExpireTimestamp(long expireTimestamp) { this.expireTimestamp = expireTimestamp; }

    public Message senderKey(UserKey senderKey) {
        this.senderKey = senderKey;
        return this;
    }

    public Message receiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
        return this;
    }

    public Message bodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
        return this;
    }

    public Message quotedMessageKey(MessageKey quotedMessageKey) {
        this.quotedMessageKey = quotedMessageKey;
        return this;
    }

    public Message timestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
