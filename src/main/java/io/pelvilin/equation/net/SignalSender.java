/*
 * Encrypts protobuf Content once per recipient device with libsignal sessions and delivers it as
 * JSON to the server's message endpoint. When no session exists, it builds sessions from fetched
 * pre-key bundles. The public send methods all go through send, which returns the parsed server
 * reply, or null when the recipient cannot be found. send repairs the device list on a 409 reply
 * and retries up to three times. Attachments are encrypted with fresh random key material,
 * uploaded to the location given by an upload form, and described by a pointer.
 */
package io.pelvilin.equation.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

public class SignalSender {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final NetworkAPI networkAPI;
    private final CredentialsProvider credentialsProvider;
    /**
     * Holds the ACI account store whose sessions, identities and pre-keys send and buildSessions
     * read and change; the store object also serves as the lock for that work.
     */
    private final SignalServiceDataStore store;

    /**
     * Besides keeping the three collaborators, the constructor sets the static AttachmentUtil.cdn
     * to this server's address, so each new sender overwrites that shared value.
     */
    public SignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore store,
            NetworkClient pipe, NetworkClient unidentifiedPipe, Lock lock) {
        this.networkAPI = networkAPI;
        this.credentialsProvider = credentialsProvider;
        this.store = store;
        AttachmentUtil.cdn = networkAPI.getServerAddress();
    }

    /**
     * Uses the message's own timestamp as the envelope timestamp. A null reply from send means the
     * recipient is unknown to the server and is reported as an unregistered failure, not an
     * exception.
     */
    public SendMessageResult sendDataMessage(SignalServiceAddress recipient, Optional<UnidentifiedAccessPair> access,
            ContentHint contentHint, SignalServiceProtos.DataMessage message, boolean urgent, boolean story)
            throws UntrustedIdentityException, IOException {
        JsonNode answer = send(recipient.getServiceId(), Content.newBuilder().setDataMessage(message).build(),
                message.getTimestamp(), urgent);
        if (answer == null) {
            return SendMessageResult.unregisteredFailure(recipient);
        }
        // The transcript reuses the message and its timestamp, is sent non-urgent and its reply is
        // not inspected; an exception from it still propagates and skips the success result.
        if (answer.path("needsSync").asBoolean()) {
            // a transcript for our own other devices
            send(credentialsProvider.getAci(), Content.newBuilder().setSyncMessage(SyncMessage.newBuilder()
                    .setSent(SyncMessage.Sent.newBuilder().setDestinationServiceId(recipient.getServiceId().toServiceIdString())
                            .setTimestamp(message.getTimestamp()).setMessage(message))).build(), message.getTimestamp(), false);
        }
        return SendMessageResult.success(recipient);
    }

    public List<SendMessageResult> sendGroupDataMessage(UUID distributionId, Optional<byte[]> groupId,
            List<SignalServiceAddress> recipients, List<UnidentifiedAccess> access, boolean isRecipientUpdate,
            ContentHint contentHint, SignalServiceProtos.DataMessage message, boolean urgent, boolean story,
            SignalServiceProtos.EditMessage editMessage) throws NoSessionException, IOException {
        throw new NoSessionException("Sender keys are not supported yet");
    }

    /**
     * Sends to each recipient in turn through the single-recipient path, so results keep the
     * recipients' order; an exception for one recipient aborts the rest.
     */
    public List<SendMessageResult> sendDataMessage(Optional<byte[]> groupId, List<SignalServiceAddress> recipients,
            List<Optional<UnidentifiedAccessPair>> access, boolean isRecipientUpdate, ContentHint contentHint,
            SignalServiceProtos.DataMessage message, BooleanSupplier canceled, Consumer<SendMessageResult> progress,
            boolean urgent) throws UntrustedIdentityException, IOException {
        List<SendMessageResult> answer = new ArrayList<>();
        for (SignalServiceAddress recipient : recipients) {
            answer.add(sendDataMessage(recipient, Optional.empty(), contentHint, message, urgent, false));
        }
        return answer;
    }

    /**
     * Reads the whole stream into memory and encrypts it with a fresh 64-byte key and 16-byte IV.
     * The pointer records the form's key as CDN key, the plaintext size rather than the encrypted
     * size, the key and the digest of the uploaded blob; a missing content type becomes
     * application/octet-stream.
     */
    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream attachment) throws IOException {
        byte[] plain = attachment.getInputStream().readAllBytes();
        byte[] key = new byte[64], iv = new byte[16];
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        byte[] blob = AttachmentUtil.encrypt(plain, key, iv);
        JsonNode form = JSON.readTree(networkAPI.call("GET", "/v4/attachments/form/upload", null));
        // the upload location is on the server host here (NetworkAPI keeps only the path)
        networkAPI.call("PUT", URI.create(form.path("signedUploadLocation").asText()).getRawPath(), blob);
        return new SignalServiceAttachmentPointer(AttachmentPointer.newBuilder().setCdnKey(form.path("key").asText())
                .setContentType(Objects.requireNonNullElse(attachment.getContentType(), "application/octet-stream"))
                .setKey(ByteString.copyFrom(key)).setSize(plain.length).setFileName(attachment.getFileName())
                .setDigest(ByteString.copyFrom(AttachmentUtil.digest(blob))).build());
    }

    /**
     * Both sends carry the same current time. A null reply for an unknown recipient is not
     * checked, so the sync still goes out, but if the first send throws, the sync is skipped.
     */
    public void sendReceipt(SignalServiceAddress recipient, Optional<UnidentifiedAccessPair> access,
            SignalServiceProtos.ReceiptMessage receipt, SignalServiceProtos.SyncMessage sync, boolean urgent) throws IOException {
        try {
            long now = System.currentTimeMillis();
            send(recipient.getServiceId(), Content.newBuilder().setReceiptMessage(receipt).build(), now, urgent);
            send(credentialsProvider.getAci(), Content.newBuilder().setSyncMessage(sync).build(), now, urgent);
        } catch (UntrustedIdentityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns null in two cases: there is no session and the key fetch answers 404, or the message
     * PUT answers 404. For our own ACI the up-front fetch is skipped, leaving missing devices to
     * the 409 handling below.
     */
    private JsonNode send(ServiceId to, Content content, long timestamp, boolean urgent) throws IOException, UntrustedIdentityException {
        String name = to.toServiceIdString();
        boolean self = to.equals(credentialsProvider.getAci());
        SignalServiceAccountDataStore s = store.aci();
        // the store is shared with the cipher that decrypts: one session operation at a time
        synchronized (s) {
            try {
                if (!self && !s.containsSession(new SignalProtocolAddress(name, 1)) && !buildSessions(s, name, "*")) {
                    return null;
                }
                // Each attempt rebuilds the device list from the store, because the 409 handling
                // changes it; after three mismatch replies in a row the send fails with an
                // IOException.
                for (int attempt = 0; attempt < 3; attempt++) {
                    List<Integer> devices = new ArrayList<>(s.getSubDeviceSessions(name));
                    if (s.containsSession(new SignalProtocolAddress(name, 1))) {
                        devices.add(1);
                    }
                    if (self) {
                        // The cast selects remove(Object), which drops the device id value;
                        // remove(int) would remove by list position. Messages to ourselves thus
                        // reach only the other devices.
                        devices.remove((Integer) credentialsProvider.getDeviceId());
                    }
                    ArrayNode messages = JSON.createArrayNode();
                    for (int device : devices) {
                        SessionCipher cipher = new SessionCipher(s, new SignalProtocolAddress(name, device));
                        CiphertextMessage m = cipher.encrypt(content.toByteArray());
                        // A PREKEY_TYPE ciphertext is sent with envelope type PREKEY_BUNDLE and
                        // every other ciphertext as CIPHERTEXT, each with the device's remote
                        // registration id.
                        messages.addObject().put("type", m.getType() == CiphertextMessage.PREKEY_TYPE
                                ? Envelope.Type.PREKEY_BUNDLE_VALUE : Envelope.Type.CIPHERTEXT_VALUE)
                                .put("destinationDeviceId", device).put("destinationRegistrationId", cipher.getRemoteRegistrationId())
                                .put("content", Base64.getEncoder().encodeToString(m.serialize()));
                    }
                    ObjectNode body = JSON.createObjectNode().put("online", false).put("urgent", urgent).put("timestamp", timestamp);
                    body.set("messages", messages);
                    Response r = request("PUT", networkAPI.getServerAddress() + "/v1/messages/" + name, JSON.writeValueAsBytes(body));
                    // A 404 yields null, a 200 the parsed reply, and a 409 falls through to repair
                    // the device list; any other status raises an IOException carrying the code.
                    if (r.statusCode() == 404) {
                        return null;
                    }
                    if (r.statusCode() != 409) {
                        if (r.statusCode() != 200) {
                            throw new IOException("Sending to " + name + " failed: " + r.statusCode());
                        }
                        return JSON.readTree(r.body());
                    }
                    // For example, with sessions for devices 1 and 3 and a reply of extraDevices
                    // [3] and missingDevices [2], session 3 is deleted, session 2 is built, and
                    // the next attempt encrypts for devices 1 and 2.
                    JsonNode mismatch = JSON.readTree(r.body());
                    for (JsonNode extra : mismatch.path("extraDevices")) {
                        s.deleteSession(new SignalProtocolAddress(name, extra.asInt()));
                    }
                    for (JsonNode missing : mismatch.path("missingDevices")) {
                        // The result is ignored: a 404 for a missing device leaves it without a
                        // session, so it is still absent on the next attempt.
                        buildSessions(s, name, missing.asText());
                    }
                }
                throw new IOException("Device list of " + name + " keeps changing");
            } catch (NoSessionException | InvalidKeyException e) {
                throw new IOException(e);
            } catch (org.signal.libsignal.protocol.UntrustedIdentityException e) {
                throw new UntrustedIdentityException(e.getMessage());
            }
        }
    }

    /**
     * Fetches bundles for one device id, or for all devices with "*", and builds a session for
     * each listed device; it returns false only on 404, and true even when no devices are listed.
     * The one-time pre-key is optional and becomes NULL_PRE_KEY_ID and null when absent, while the
     * signed and Kyber keys are always read. Processing a bundle can throw for an untrusted
     * identity or an invalid key, and otherwise saves the session in s.
     */
    private boolean buildSessions(SignalServiceAccountDataStore s, String name, String device)
            throws IOException, InvalidKeyException, org.signal.libsignal.protocol.UntrustedIdentityException {
        Response r = request("GET", networkAPI.getServerAddress() + "/v2/keys/" + name + "/" + device, null);
        if (r.statusCode() == 404) {
            return false;
        }
        JsonNode b = JSON.readTree(r.body());
        IdentityKey identity = new IdentityKey(bytes(b, "identityKey"));
        for (JsonNode d : b.path("devices")) {
            JsonNode pre = d.path("preKey"), signed = d.path("signedPreKey"), kyber = d.path("pqPreKey");
            boolean hasPre = pre.isObject();
            PreKeyBundle bundle = new PreKeyBundle(d.path("registrationId").asInt(), d.path("deviceId").asInt(),
                    hasPre ? pre.path("keyId").asInt() : PreKeyBundle.NULL_PRE_KEY_ID,
                    hasPre ? new ECPublicKey(bytes(pre, "publicKey")) : null,
                    signed.path("keyId").asInt(), new ECPublicKey(bytes(signed, "publicKey")), bytes(signed, "signature"),
                    identity, kyber.path("keyId").asInt(), new KEMPublicKey(bytes(kyber, "publicKey")), bytes(kyber, "signature"));
            new SessionBuilder(s, new SignalProtocolAddress(name, bundle.getDeviceId())).process(bundle);
        }
        return true;
    }

    /**
     * Every request gets a JSON content type; the body goes to sendRequest as its own argument,
     * and the HttpRequest's publisher is left empty.
     */
    private Response request(String method, String url, byte[] body) throws IOException {
        return networkAPI.sendRequest(HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody())
                .header("Content-Type", "application/json").build(), body);
    }

    private static byte[] bytes(JsonNode n, String field) {
        return Base64.getDecoder().decode(n.path(field).asText());
    }
}
