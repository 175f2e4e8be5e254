package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Db;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

public class AccountStore extends KeyValueStore {

    public AccountStore(Db db) {
        super(db, "account.");
    }

    private UUID uuid(String name) {
        Object v = get(name);
        return v == null ? null : UUID.fromString((String) v);
    }

    public ServiceId.Aci getAci() {
        UUID u = uuid("aci");
        return u == null ? null : new ServiceId.Aci(u);
    }

    public void setAci(ServiceId.Aci aci) {
        put("aci", aci == null ? null : aci.getRawUUID().toString());
    }

    public ServiceId.Pni getPni() {
        UUID u = uuid("pni");
        return u == null ? null : new ServiceId.Pni(u);
    }

    public void setPni(ServiceId.Pni pni) {
        put("pni", pni == null ? null : pni.getRawUUID().toString());
    }

    public String getE164() { return (String) get("e164"); }
    public void setE164(String e164) { put("e164", e164); }
    public String getServicePassword() { return (String) get("servicePassword"); }
    public void setServicePassword(String password) { put("servicePassword", password); }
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

    public UsernameLink getUsernameLink() {
        byte[] entropy = (byte[]) get("usernameLinkEntropy");
        return entropy == null ? null : new UsernameLink(entropy, uuid("usernameLinkServerId"), getInt("usernameLinkColor"));
    }

    public void storeAccountRecord(AccountRecord record) {
        put("avatarUrlPath", record.getAvatarUrlPath());
    }
}
