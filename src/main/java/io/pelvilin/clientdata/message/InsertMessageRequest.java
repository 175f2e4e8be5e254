/*
 * Mutable holder for the values of a message to insert, filled in field by field before use.
 * Nothing is validated, and unset fields keep Java defaults: null for references and 0 for
 * numbers. Each getter returns exactly what its setter last stored.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public class InsertMessageRequest {
    private MessageKey originalMessageKey;
    private String content;
    private UserKey senderKey;
    private RecipientKey receiverKey;
    private List<BodyRange> bodyRanges;
    private int expiration;
    private long expireTimestamp;
    private long timestamp;

    public MessageKey getOriginalMessageKey() { return originalMessageKey; }
    public void setOriginalMessageKey(MessageKey originalMessageKey) { this.originalMessageKey = originalMessageKey; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public UserKey getSenderKey() { return senderKey; }
    public void setSenderKey(UserKey senderKey) { this.senderKey = senderKey; }
    public RecipientKey getReceiverKey() { return receiverKey; }
    public void setReceiverKey(RecipientKey receiverKey) { this.receiverKey = receiverKey; }
    public List<BodyRange> getBodyRanges() { return bodyRanges; }
    /**
     * The setter keeps the caller's list reference, so later changes to that list show through the
     * getter.
     */
    public void setBodyRanges(List<BodyRange> bodyRanges) { this.bodyRanges = bodyRanges; }
    public int getExpiration() { return expiration; }
    public void setExpiration(int expiration) { this.expiration = expiration; }
    public long getExpireTimestamp() { return expireTimestamp; }
    public void setExpireTimestamp(long expireTimestamp) { this.expireTimestamp = expireTimestamp; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
