package io.pelvilin.clientdata.keyvalue;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/** A username link: the entropy that encrypts the username and the server id under which it is stored. */
public class UsernameLink {

    private final byte[] entropy;
    private final UUID serverId;
    private final int color;

    public UsernameLink(byte[] entropy, UUID serverId, int color) {
        this.entropy = entropy;
        this.serverId = serverId;
        this.color = color;
    }

    public byte[] getEntropy() {
        return entropy;
    }

    public UUID getServerId() {
        return serverId;
    }

    public int getColor() {
        return color;
    }

    public String getLink() {
        ByteBuffer bb = ByteBuffer.allocate(entropy.length + 16).put(entropy)
                .putLong(serverId.getMostSignificantBits()).putLong(serverId.getLeastSignificantBits());
        return "https://signal.me/#eu/" + Base64.getUrlEncoder().withoutPadding().encodeToString(bb.array());
    }
}
