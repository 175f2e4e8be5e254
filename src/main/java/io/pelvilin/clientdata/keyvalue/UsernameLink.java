/*
 * Holds username link data and builds the shareable link text from it.
 */
package io.pelvilin.clientdata.keyvalue;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public record UsernameLink(byte[] entropy, UUID serverId, int color) {
    public byte[] getEntropy() { return entropy; }
    public UUID getServerId() { return serverId; }
    public int getColor() { return color; }

    /**
     * Appends the server id's 16 bytes after the entropy, most significant half first, then
     * Base64-encodes the result with the URL-safe alphabet and no padding. For example, 32 bytes
     * of entropy give 48 bytes and 64 characters.
     */
    public String getLink() {
        ByteBuffer bb = ByteBuffer.allocate(entropy.length + 16).put(entropy)
                .putLong(serverId.getMostSignificantBits()).putLong(serverId.getLeastSignificantBits());
        return "https://signal.me/#eu/" + Base64.getUrlEncoder().withoutPadding().encodeToString(bb.array());
    }
}
