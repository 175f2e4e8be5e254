// Stand-in for an account's primary device (the phone): answers a link URL, uploads a transfer archive.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.AccountStore;
import io.pelvilin.equation.provision.ProvisioningManager;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionEnvelope;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.backup.BackupProtos.AccountData;
import org.whispersystems.signalservice.internal.backup.BackupProtos.BackupInfo;
import org.whispersystems.signalservice.internal.backup.BackupProtos.Chat;
import org.whispersystems.signalservice.internal.backup.BackupProtos.ChatItem;
import org.whispersystems.signalservice.internal.backup.BackupProtos.Contact;
import org.whispersystems.signalservice.internal.backup.BackupProtos.Frame;
import org.whispersystems.signalservice.internal.backup.BackupProtos.Recipient;
import org.whispersystems.signalservice.internal.backup.BackupProtos.Self;
import org.whispersystems.signalservice.internal.backup.BackupProtos.StandardMessage;
import org.whispersystems.signalservice.internal.backup.BackupProtos.Text;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PrimaryDevice {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String url;
    private final AccountStore account;
    public final ServiceId.Aci aci, contact = new ServiceId.Aci(UUID.randomUUID());
    private final byte[] ephemeralBackupKey = random(32);

    public PrimaryDevice(StandInServer server, SqliteStorageBean phone) {
        this.url = server.url();
        this.account = phone.account();
        this.aci = account.getAci();
    }

    /**
     * The link URL is split on = and &, so q[1] and q[3] are the values of its first two query
     * parameters: the provisioning address and then the Base64 public key, in that order.
     */
    public void answer(String linkUrl) throws Exception {
        String[] q = linkUrl.split("[=&]");
        String code = call("GET", "/v1/devices/provisioning/code", null).path("verificationCode").asText();
        // The profile key and master key are fresh random bytes on every call, not keys kept for
        // the account, as a real primary device would send.
        byte[] message = ProvisionMessage.newBuilder().setNumber(account.getE164()).setProvisioningCode(code)
                .setAci(aci.getRawUUID().toString()).setPni(account.getPni().getRawUUID().toString()).setProfileKey(bytes(random(32)))
                .setMasterKey(bytes(random(32))).setAciIdentityKeyPublic(bytes(account.getAciIdentityPublicKey()))
                .setAciIdentityKeyPrivate(bytes(account.getAciIdentityPrivateKey())).setPniIdentityKeyPublic(bytes(account.getPniIdentityPublicKey()))
                .setPniIdentityKeyPrivate(bytes(account.getPniIdentityPrivateKey()))
                .setEphemeralBackupKey(bytes(ephemeralBackupKey)).build().toByteArray();
        ECKeyPair ours = Curve.generateKeyPair();
        byte[] keys = ProvisioningManager.cipherKeys(new ECPublicKey(Base64.getDecoder().decode(URLDecoder.decode(q[3], UTF_8))), ours.getPrivateKey());
        byte[] envelope = ProvisionEnvelope.newBuilder().setPublicKey(bytes(ours.getPublicKey().serialize()))
                .setBody(bytes(sealed(new byte[] {1}, keys, Arrays.copyOfRange(keys, 32, 64), message, false))).build().toByteArray();
        call("PUT", "/v1/provisioning/" + q[1], Map.of("body", envelope));
    }

    /**
     * The archive always holds the same fixed chat: one random contact, one message from them and
     * one reply.
     */
    public void uploadTransferArchive(int deviceId, boolean badMac) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(plain)) {
            ChatItem.Builder item = ChatItem.newBuilder().setChatId(1);
            for (MessageLite m : new MessageLite[] {BackupInfo.newBuilder().setVersion(1).build(),
                    Frame.newBuilder().setAccount(AccountData.newBuilder().setProfileKey(bytes(random(32)))).build(),
                    Frame.newBuilder().setRecipient(Recipient.newBuilder().setId(1).setSelf(Self.getDefaultInstance())).build(),
                    Frame.newBuilder().setRecipient(Recipient.newBuilder().setId(2).setContact(Contact.newBuilder()
                            .setAci(bytes(contact.toServiceIdBinary())))).build(),
                    Frame.newBuilder().setChat(Chat.newBuilder().setId(1).setRecipientId(2)).build(),
                    Frame.newBuilder().setChatItem(item.setAuthorId(2).setDateSent(1000).setStandardMessage(text("hello"))).build(),
                    Frame.newBuilder().setChatItem(item.setAuthorId(1).setDateSent(2000).setStandardMessage(text("hello back"))).build()}) {
                m.writeDelimitedTo(gz);
            }
        }
        // These keys derive from ephemeralBackupKey, which is random per instance, so they match
        // the key that answer() sent only when called on the same instance.
        BackupKey backupKey = new BackupKey(ephemeralBackupKey);
        MessageBackupKey key = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        JsonNode form = call("GET", "/v4/attachments/form/upload", null);
        http.send(HttpRequest.newBuilder(URI.create(form.path("signedUploadLocation").asText())).PUT(HttpRequest.BodyPublishers
                .ofByteArray(sealed(new byte[0], key.getAesKey(), key.getHmacKey(), plain.toByteArray(), badMac))).build(),
                HttpResponse.BodyHandlers.discarding());
        call("PUT", "/v1/devices/transfer_archive", Map.of("destinationDeviceId", deviceId,
                "transferArchive", Map.of("key", form.path("key").asText())));
    }

    private static StandardMessage text(String body) {
        return StandardMessage.newBuilder().setText(Text.newBuilder().setBody(body)).build();
    }

    private static byte[] sealed(byte[] prefix, byte[] aesKey, byte[] macKey, byte[] data, boolean badMac) throws Exception {
        byte[] iv = random(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, 0, 32, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(prefix);
        out.write(iv);
        out.write(cipher.doFinal(data));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        byte[] tag = mac.doFinal(out.toByteArray());
        // With badMac the low bit of the tag's first byte is flipped, so the tag no longer matches
        // the data, which a real device never sends.
        tag[0] ^= badMac ? 1 : 0;
        out.write(tag);
        return out.toByteArray();
    }

    private JsonNode call(String method, String path, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + path)).method(method, body == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(StandInServer.JSON.writeValueAsBytes(body)));
        b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((aci.toServiceIdString() + ":" + account.getServicePassword()).getBytes(UTF_8)));
        HttpResponse<byte[]> r = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() / 100 != 2) throw new IllegalStateException(method + " " + path + ": " + r.statusCode());
        return StandInServer.JSON.readTree(r.body().length == 0 ? "{}".getBytes(UTF_8) : r.body());
    }

    private static ByteString bytes(byte[] b) {
        return ByteString.copyFrom(b);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
