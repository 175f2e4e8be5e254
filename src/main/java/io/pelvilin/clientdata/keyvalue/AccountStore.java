/*
 * Typed accessors for account settings, kept in the shared kv table under the account. prefix.
 * Service ids are stored as UUID strings and rebuilt through a constructor reference; key material
 * is stored as byte arrays and numbers as integers. Each getter casts whatever value was stored,
 * so a name must always be written through its matching setter. Missing names read back as null,
 * or as 0 for integer accessors.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Db;
import java.util.UUID;
import java.util.function.Function;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

public class AccountStore extends KeyValueStore {
    public AccountStore(Db db) {
        super(db, "account.");
    }

    /**
     * Returns null when the name is absent. Otherwise the stored string is parsed as a UUID and
     * wrapped, for example by ServiceId.Aci::new for the aci entry.
     */
    private <T> T uuid(String name, Function<UUID, T> type) {
        Object v = get(name);
        return v == null ? null : type.apply(UUID.fromString((String) v));
    }

    /**
     * A null id writes a NULL value, which later reads back as absent.
     */
    private void putId(String name, ServiceId id) {
        put(name, id == null ? null : id.getRawUUID().toString());
    }

    public ServiceId.Aci getAci() { return uuid("aci", ServiceId.Aci::new); }
    public void setAci(ServiceId.Aci aci) { putId("aci", aci); }
    public ServiceId.Pni getPni() { return uuid("pni", ServiceId.Pni::new); }
    public void setPni(ServiceId.Pni pni) { putId("pni", pni); }
    public String getE164() { return (String) get("e164"); }
    public void setE164(String e164) { put("e164", e164); }
    public String getServicePassword() { return (String) get("servicePassword"); }
    public void setServicePassword(String password) { put("servicePassword", password); }
    /**
     * Reads 0 when no device id has been stored.
     */
    public int getDeviceId() { return getInt("deviceId"); }
    public void setDeviceId(int deviceId) { put("deviceId", deviceId); }
    public String getRegistrationId() { return (String) get("registrationId"); }
    public void setRegistrationId(String id) { put("registrationId", id); }
    public String getPniRegistrationId() { return (String) get("pniRegistrationId"); }
    public void setPniRegistrationId(String id) { put("pniRegistrationId", id); }
    public byte[] getAciIdentityPrivateKey() { return (byte[]) get("aciIdentityPrivateKey"); }
    public void setAciIdentityPrivateKey(byte[] key) { put("aciIdentityPrivateKey", key); }
    public byte[] getAciIdentityPublicKey() { return (byte[]) get("aciIdentityPublicKey"); }
    public void setAciIdentityPublicKey(byte[] key) { put("aciIdentityPublicKey", key); }
    public byte[] getPniIdentityPrivateKey() { return (byte[]) get("pniIdentityPrivateKey"); }
    public void setPniIdentityPrivateKey(byte[] key) { put("pniIdentityPrivateKey", key); }
    public byte[] getPniIdentityPublicKey() { return (byte[]) get("pniIdentityPublicKey"); }
    public void setPniIdentityPublicKey(byte[] key) { put("pniIdentityPublicKey", key); }
    public String getUsername() { return (String) get("username"); }
    public void setUsername(String username) { put("username", username); }
    public void setUsernameLinkEntropy(byte[] entropy) { put("usernameLinkEntropy", entropy); }
    public void setUsernameLinkServerId(UUID serverId) { put("usernameLinkServerId", serverId.toString()); }
    public void setUsernameLinkColor(int color) { put("usernameLinkColor", color); }

    /**
     * The presence of the entropy decides whether a link exists. The server id may still be null,
     * and the color 0, if those were never set.
     */
    public UsernameLink getUsernameLink() {
        byte[] entropy = (byte[]) get("usernameLinkEntropy");
        return entropy == null ? null : new UsernameLink(entropy, uuid("usernameLinkServerId", u -> u), getInt("usernameLinkColor"));
    }

    /**
     * Only the avatar URL path is copied from the account record.
     */
    public void storeAccountRecord(AccountRecord record) {
        put("avatarUrlPath", record.getAvatarUrlPath());
    }
}
