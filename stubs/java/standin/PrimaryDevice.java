// Stand-in for an account's primary device (the phone): registers itself, answers a link URL, uploads a transfer archive.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.provision.ProvisioningManager;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionEnvelope;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.backup.BackupProtos.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PrimaryDevice {

    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String url, number, pni, password = UUID.randomUUID().toString();
    private final IdentityKeyPair aciIdentity = IdentityKeyPair.generate(), pniIdentity = IdentityKeyPair.generate();
    public final ServiceId.Aci aci, contact = new ServiceId.Aci(UUID.randomUUID());
    public final byte[] ephemeralBackupKey = random(32);

    /** Registers number on the server as this phone's account. */
    public PrimaryDevice(StandInServer server, String number) throws Exception {
        this.url = server.url();
        this.number = number;
        String session = call("POST", "/v1/verification/session", Map.of("number", number), null).path("id").asText();
        call("POST", "/v1/verification/session/" + session + "/code", Map.of("transport", "sms"), null);
        call("PUT", "/v1/verification/session/" + session + "/code", Map.of("code", server.lastCode(number)), null);
        Map<String, Object> body = new HashMap<>(Map.of("sessionId", session,
                "accountAttributes", Map.of("registrationId", 1, "pniRegistrationId", 2, "fetchesMessages", true)));
        for (String kind : new String[] {"aci", "pni"}) {
            IdentityKeyPair identity = kind.equals("aci") ? aciIdentity : pniIdentity;
            SignedPreKeyRecord signed = KeyUtil.generateSignedPreKey(identity.getPrivateKey());
            KyberPreKeyRecord kyber = KeyUtil.generateKyberPreKey(identity.getPrivateKey());
            body.put(kind + "IdentityKey", identity.getPublicKey().serialize());
            body.put(kind + "SignedPreKey", Map.of("keyId", signed.getId(), "publicKey", signed.getKeyPair().getPublicKey().serialize(), "signature", signed.getSignature()));
            body.put(kind + "PqLastResortPreKey", Map.of("keyId", kyber.getId(), "publicKey", kyber.getKeyPair().getPublicKey().serialize(), "signature", kyber.getSignature()));
        }
        JsonNode answer = call("POST", "/v1/registration", body, number);
        this.aci = new ServiceId.Aci(UUID.fromString(answer.path("uuid").asText()));
        this.pni = answer.path("pni").asText();
    }

    /** Answers a link URL (sgnl://linkdevice?uuid=..&pub_key=..) with an encrypted ProvisionMessage. */
    public void answer(String linkUrl) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String p : URI.create(linkUrl).getRawQuery().split("&")) q.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), UTF_8));
        String code = call("GET", "/v1/devices/provisioning/code", null, aci.toServiceIdString()).path("verificationCode").asText();
        byte[] message = ProvisionMessage.newBuilder().setNumber(number).setProvisioningCode(code)
                .setAci(aci.getRawUUID().toString()).setPni(pni).setProfileKey(bytes(random(32))).setMasterKey(bytes(random(32)))
                .setAciIdentityKeyPublic(bytes(aciIdentity.getPublicKey().serialize())).setAciIdentityKeyPrivate(bytes(aciIdentity.getPrivateKey().serialize()))
                .setPniIdentityKeyPublic(bytes(pniIdentity.getPublicKey().serialize())).setPniIdentityKeyPrivate(bytes(pniIdentity.getPrivateKey().serialize()))
                .setEphemeralBackupKey(bytes(ephemeralBackupKey)).build().toByteArray();
        ECKeyPair ours = Curve.generateKeyPair();
        byte[] keys = ProvisioningManager.cipherKeys(new ECPublicKey(Base64.getDecoder().decode(q.get("pub_key"))), ours.getPrivateKey());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(1);
        body.write(encrypt(keys, message));
        body.write(mac(new SecretKeySpec(keys, 32, 32, "HmacSHA256"), body.toByteArray()));
        byte[] envelope = ProvisionEnvelope.newBuilder().setPublicKey(bytes(ours.getPublicKey().serialize()))
                .setBody(bytes(body.toByteArray())).build().toByteArray();
        call("PUT", "/v1/provisioning/" + q.get("uuid"), Map.of("body", envelope), aci.toServiceIdString());
    }

    /** Uploads a transfer archive for the device: a contact, a chat with it and two messages; badMac spoils its MAC. */
    public void uploadTransferArchive(int deviceId, boolean badMac) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(plain)) {
            ChatItem.Builder item = ChatItem.newBuilder().setChatId(1);
            for (MessageLite m : new MessageLite[] {BackupInfo.newBuilder().setVersion(1).setBackupTimeMs(System.currentTimeMillis()).build(),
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
        BackupKey backupKey = new BackupKey(ephemeralBackupKey);
        MessageBackupKey key = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(encrypt(key.getAesKey(), plain.toByteArray()));
        byte[] mac = mac(new SecretKeySpec(key.getHmacKey(), "HmacSHA256"), file.toByteArray());
        mac[0] ^= badMac ? 1 : 0;
        file.write(mac);
        JsonNode form = call("GET", "/v4/attachments/form/upload", null, aci.toServiceIdString());
        http.send(HttpRequest.newBuilder(URI.create(form.path("signedUploadLocation").asText()))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(file.toByteArray())).build(), HttpResponse.BodyHandlers.discarding());
        call("PUT", "/v1/devices/transfer_archive", Map.of("destinationDeviceId", deviceId,
                "transferArchive", Map.of("cdn", 3, "key", form.path("key").asText())), aci.toServiceIdString());
    }

    private static StandardMessage text(String body) {
        return StandardMessage.newBuilder().setText(Text.newBuilder().setBody(body)).build();
    }

    /** IV, then the AES/CBC/PKCS5 ciphertext under the first 32 bytes of key. */
    private static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        byte[] iv = random(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(data));
        return out.toByteArray();
    }

    private static byte[] mac(SecretKeySpec key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return mac.doFinal(data);
    }

    private JsonNode call(String method, String path, Object body, String user) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(StandInServer.JSON.writeValueAsBytes(body)));
        if (user != null) b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8)));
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
