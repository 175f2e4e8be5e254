package io.pelvilin.equation;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.pelvilin.equation.groups.GroupsV2AuthorizationString;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.storage.SignalStorageRecord;
import java.io.IOException;
import java.util.List;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.whispersystems.signalservice.api.groupsv2.InvalidGroupStateException;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/** Account-level calls to the service: sender certificate, storage service and groups. */
public class AccountManager {

    private final NetworkConfiguration configuration;
    private final CredentialsProvider credentialsProvider;
    private final NetworkAPI networkAPI;
    private final GroupsV2Api groupsV2Api = new GroupsV2Api();

    public AccountManager(NetworkConfiguration configuration, CredentialsProvider credentialsProvider, NetworkAPI networkAPI) {
        this.configuration = configuration;
        this.credentialsProvider = credentialsProvider;
        this.networkAPI = networkAPI;
    }

    public byte[] getSenderCertificate() throws IOException {
        return new ObjectMapper().readTree(networkAPI.call("GET", "/v1/certificate/delivery", null))
                .get("certificate").binaryValue();
    }

    public SignalStorageManifest getStorageManifest(StorageKey storageKey) throws IOException, InvalidKeyException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public List<SignalStorageRecord> readStorageRecords(StorageKey storageKey, List<StorageId> storageIds) throws IOException, InvalidKeyException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public GroupsV2AuthorizationString getAuthorization(GroupSecretParams groupSecretParams) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public GroupsV2Api getGroupsV2Api() {
        return groupsV2Api;
    }

    /** Calls to the groups service. */
    public class GroupsV2Api {

        public DecryptedGroup getGroup(GroupSecretParams groupSecretParams, GroupsV2AuthorizationString authorization)
                throws IOException, InvalidGroupStateException, VerificationFailedException {
            throw new UnsupportedOperationException("Not implemented yet");
        }
    }
}
