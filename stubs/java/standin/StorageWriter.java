// Stand-in for an account's primary device (the phone) in storage sync: writes storage records, creates groups, sets the profile.
package standin;

import com.google.protobuf.ByteString;
import io.pelvilin.equation.AccountManager;
import io.pelvilin.equation.storage.SignalStorageRecord;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupAttributeBlob;
import org.signal.storageservice.protos.groups.Member;
import org.whispersystems.signalservice.api.storage.SignalStorageCipher;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.ManifestRecord;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

public class StorageWriter {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String url, auth;
    private final StorageKey key;

    public StorageWriter(String url, String aci, String password, StorageKey key) {
        this.url = url;
        this.auth = "Basic " + Base64.getEncoder().encodeToString((aci + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.key = key;
    }

    public void write(StorageRecord... records) throws Exception {
        byte[] current = call("GET", "/v1/storage/manifest", null);
        long version = 0;
        List<StorageId> ids = new ArrayList<>();
        if (current != null) {
            StorageManifest m = StorageManifest.parseFrom(current);
            version = m.getVersion();
            ManifestRecord.parseFrom(SignalStorageCipher.decrypt(key.deriveManifestKey(version), m.getValue().toByteArray()))
                    .getIdentifiersList().forEach(i -> ids.add(new StorageId(i.getType(), i.getRaw().toByteArray())));
        }
        List<SignalStorageRecord> inserts = new ArrayList<>();
        for (StorageRecord r : records) {
            byte[] raw = new byte[16];
            RANDOM.nextBytes(raw);
            StorageId id = new StorageId(r.hasContact() ? StorageId.CONTACT : r.hasGroupV2() ? StorageId.GROUPV2 : StorageId.ACCOUNT, raw);
            ids.add(id);
            inserts.add(new SignalStorageRecord(id, r));
        }
        call("PUT", "/v1/storage", AccountManager.writeOperation(key, version, ids, inserts, List.of()).toByteArray());
    }

    public byte[] createGroup(String title, ServiceId... members) throws Exception {
        byte[] master = new byte[32];
        RANDOM.nextBytes(master);
        GroupSecretParams params = GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(master));
        ClientZkGroupCipher cipher = new ClientZkGroupCipher(params);
        Group.Builder g = Group.newBuilder().setPublicKey(ByteString.copyFrom(params.getPublicParams().serialize()))
                .setTitle(ByteString.copyFrom(cipher.encryptBlob(GroupAttributeBlob.newBuilder().setTitle(title).build().toByteArray())));
        for (ServiceId m : members) {
            g.addMembers(Member.newBuilder().setUserId(ByteString.copyFrom(cipher.encrypt(m).serialize())));
        }
        // This call uses the account's password. The Signal groups service expects a group
        // credential presentation instead.
        call("PUT", "/v1/groups/", g.build().toByteArray());
        return master;
    }

    public String setProfile(byte[] profileKey, String name, byte[] avatar) throws Exception {
        byte[] body = StandInServer.JSON.writeValueAsBytes(Map.of("name", b64(SignalStorageCipher.encrypt(profileKey, name.getBytes(StandardCharsets.UTF_8))),
                "avatar", b64(SignalStorageCipher.encrypt(profileKey, avatar))));
        return StandInServer.JSON.readTree(call("PUT", "/v1/profile", body)).path("avatar").asText();
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private byte[] call(String method, String path, byte[] body) throws Exception {
        HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(url + path)).header("Authorization", auth)
                .method(method, HttpRequest.BodyPublishers.ofByteArray(body == null ? new byte[0] : body)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() == 404) return null;
        if (r.statusCode() / 100 != 2) throw new IllegalStateException(method + " " + path + ": " + r.statusCode());
        return r.body();
    }
}
