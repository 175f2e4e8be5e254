/*
 * Calls the service for account-level data: the delivery sender certificate, encrypted
 * storage-service manifests and records, and group credentials. Storage data is encrypted and
 * decrypted with keys derived from a StorageKey: the manifest key from the manifest version, and
 * each item key from that item's raw id. getAuthorization turns a daily auth credential into a
 * Basic authorization string. The inner GroupsV2Api sends that string when it fetches and decrypts
 * a group. All network traffic goes through the NetworkAPI given at construction.
 */
package io.pelvilin.equation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;
import io.pelvilin.equation.groups.ClientZkOperations;
import io.pelvilin.equation.groups.GroupsV2AuthorizationString;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.storage.SignalStorageRecord;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.auth.AuthCredentialWithPniResponse;
import org.signal.libsignal.zkgroup.auth.ClientZkAuthOperations;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupAttributeBlob;
import org.signal.storageservice.protos.groups.Member;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.libsignal.zkgroup.groups.UuidCiphertext;
import org.whispersystems.signalservice.api.groupsv2.InvalidGroupStateException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.storage.SignalStorageCipher;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.storage.ManifestRecord;
import org.whispersystems.signalservice.internal.storage.ReadOperation;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageItems;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.StorageRecord;
import org.whispersystems.signalservice.internal.storage.WriteOperation;

public class AccountManager {
    private final NetworkConfiguration configuration;
    private final CredentialsProvider credentialsProvider;
    private final NetworkAPI networkAPI;
    /**
     * An inner-class instance, so it uses this manager's networkAPI.
     */
    private final GroupsV2Api groupsV2Api = new GroupsV2Api();

    public AccountManager(NetworkConfiguration configuration, CredentialsProvider credentialsProvider, NetworkAPI networkAPI) {
        this.configuration = configuration;
        this.credentialsProvider = credentialsProvider;
        this.networkAPI = networkAPI;
    }

    public byte[] getSenderCertificate() throws IOException {
        // Parses the JSON reply and decodes the base64 certificate field through binaryValue.
        return new ObjectMapper().readTree(networkAPI.call("GET", "/v1/certificate/delivery", null))
                .get("certificate").binaryValue();
    }

    public SignalStorageManifest getStorageManifest(StorageKey storageKey) throws IOException, InvalidKeyException {
        // The manifest arrives as a protobuf holding a version and an encrypted value. The version
        // selects the key that decrypts the value.
        StorageManifest m = StorageManifest.parseFrom(networkAPI.call("GET", "/v1/storage/manifest", null));
        ManifestRecord r = ManifestRecord.parseFrom(SignalStorageCipher.decrypt(storageKey.deriveManifestKey(m.getVersion()),
                m.getValue().toByteArray()));
        // Returns only the identifiers listed in the manifest. readStorageRecords fetches the item
        // contents separately.
        return new SignalStorageManifest(m.getVersion(), r.getIdentifiersList().stream()
                .map(i -> new StorageId(i.getType(), i.getRaw().toByteArray())).toList());
    }

    public List<SignalStorageRecord> readStorageRecords(StorageKey storageKey, List<StorageId> storageIds) throws IOException, InvalidKeyException {
        List<SignalStorageRecord> answer = new ArrayList<>();
        // Returns early, without a network call, when there is nothing to read.
        if (storageIds.isEmpty()) {
            return answer;
        }
        ReadOperation op = ReadOperation.newBuilder().addAllReadKey(storageIds.stream().map(id -> ByteString.copyFrom(id.getRaw())).toList()).build();
        // Items are processed in the server's order, so the answer follows that order rather than
        // the order of storageIds.
        for (StorageItem item : StorageItems.parseFrom(networkAPI.call("PUT", "/v1/storage/read", op.toByteArray())).getItemsList()) {
            // Matches each returned item to a requested id by raw bytes; an item whose key was not
            // requested throws NoSuchElementException. The matched id is needed because its raw
            // bytes derive the item key.
            StorageId id = storageIds.stream().filter(s -> ByteString.copyFrom(s.getRaw()).equals(item.getKey())).findFirst().orElseThrow();
            answer.add(new SignalStorageRecord(id, StorageRecord.parseFrom(SignalStorageCipher.decrypt(
                    storageKey.deriveItemKey(id.getRaw()), item.getValue().toByteArray()))));
        }
        return answer;
    }

    public static WriteOperation writeOperation(StorageKey key, long version, List<StorageId> ids, List<SignalStorageRecord> inserts, List<StorageId> deletes) {
        // The written manifest carries version + 1, and its key is derived from that new version,
        // matching how getStorageManifest decrypts. Example: version 7 writes manifest 8,
        // encrypted with deriveManifestKey(8).
        ManifestRecord.Builder manifest = ManifestRecord.newBuilder().setVersion(version + 1);
        // The manifest is rebuilt from ids alone, so it lists exactly these identifiers.
        ids.forEach(id -> manifest.addIdentifiers(ManifestRecord.Identifier.newBuilder().setType(id.getType()).setRaw(ByteString.copyFrom(id.getRaw()))));
        WriteOperation.Builder op = WriteOperation.newBuilder().setManifest(StorageManifest.newBuilder().setVersion(version + 1)
                .setValue(ByteString.copyFrom(SignalStorageCipher.encrypt(key.deriveManifestKey(version + 1), manifest.build().toByteArray()))));
        // Each inserted record is encrypted with a key derived from its own raw id. This is the
        // same derivation readStorageRecords uses to decrypt it.
        inserts.forEach(r -> op.addInsertItem(StorageItem.newBuilder().setKey(ByteString.copyFrom(r.getId().getRaw()))
                .setValue(ByteString.copyFrom(SignalStorageCipher.encrypt(key.deriveItemKey(r.getId().getRaw()), r.getRecord().toByteArray())))));
        // A delete carries only the raw id; no key is derived for it.
        deletes.forEach(d -> op.addDeleteKey(ByteString.copyFrom(d.getRaw())));
        return op.build();
    }

    public GroupsV2AuthorizationString getAuthorization(GroupSecretParams groupSecretParams) {
        // Rounds the current time down to the start of its UTC day in epoch seconds; for example,
        // 100000 becomes 86400. The same value is both ends of the requested window and is passed
        // again when the credential is received.
        long today = Instant.now().getEpochSecond() / 86400 * 86400;
        try {
            // Only the first credential in the reply is used.
            JsonNode c = new ObjectMapper().readTree(networkAPI.call("GET", "/v1/certificate/auth/group?redemptionStartSeconds="
                    + today + "&redemptionEndSeconds=" + today, null)).get("credentials").get(0);
            // Verifies the response against the service's public params and ties it to our ACI and
            // PNI. A failed check raises VerificationFailedException, which is rethrown below as
            // IllegalStateException.
            ClientZkAuthOperations ops = new ClientZkAuthOperations(ClientZkOperations.create(configuration).serverPublicParams());
            var credential = ops.receiveAuthCredentialWithPniAsServiceId(credentialsProvider.getAci(), credentialsProvider.getPni(),
                    today, new AuthCredentialWithPniResponse(c.get("credential").binaryValue()));
            HexFormat hex = HexFormat.of();
            // The user part of the Basic credential is the hex group public params, a colon, and
            // the hex credential presentation. That string is then base64-encoded behind the Basic
            // prefix.
            String user = hex.formatHex(groupSecretParams.getPublicParams().serialize()) + ":"
                    + hex.formatHex(ops.createAuthCredentialPresentation(groupSecretParams, credential).serialize());
            return new GroupsV2AuthorizationString("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (VerificationFailedException | InvalidInputException e) {
            throw new IllegalStateException(e);
        }
    }

    public GroupsV2Api getGroupsV2Api() {
        return groupsV2Api;
    }

    public class GroupsV2Api {
        public DecryptedGroup getGroup(GroupSecretParams groupSecretParams, GroupsV2AuthorizationString authorization)
                throws IOException, InvalidGroupStateException, VerificationFailedException {
            // The URL holds no group id. The header built by getAuthorization carries the group
            // public params.
            Response r = networkAPI.sendRequest(HttpRequest.newBuilder(URI.create(networkAPI.getServerAddress() + "/v1/groups/"))
                    .header("Authorization", authorization.value()).GET().build(), null);
            // Any status other than 200 throws before the body is parsed.
            if (r.statusCode() != 200) {
                throw new NonSuccessfulResponseCodeException(r.statusCode(), "GET /v1/groups/");
            }
            Group g = Group.parseFrom(r.body());
            ClientZkGroupCipher cipher = new ClientZkGroupCipher(groupSecretParams);
            // The title is an encrypted GroupAttributeBlob decrypted with the group's secret
            // params. The avatar is copied unchanged.
            String title = GroupAttributeBlob.parseFrom(cipher.decryptBlob(g.getTitle().toByteArray())).getTitle();
            DecryptedGroup.Builder group = DecryptedGroup.newBuilder().setTitle(title).setAvatar(g.getAvatar());
            for (Member m : g.getMembersList()) {
                try {
                    // Each member's user id is a UuidCiphertext, decrypted and stored as ACI
                    // bytes. An InvalidInputException for any member becomes
                    // InvalidGroupStateException and fails the whole group.
                    group.addMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(
                            cipher.decrypt(new UuidCiphertext(m.getUserId().toByteArray())).toServiceIdBinary())));
                } catch (InvalidInputException e) {
                    throw new InvalidGroupStateException(e.getMessage());
                }
            }
            return group.build();
        }
    }
}
