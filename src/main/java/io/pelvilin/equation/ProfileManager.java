/*
 * Fetches a user's profile from the service asynchronously, decrypts the name with the supplied
 * profile key, and stores the name, profile key, access mode and avatar locally.
 */
package io.pelvilin.equation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.net.ProfileCipherInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;

public class ProfileManager {
    private final EquationManager equationManager;
    private final SqliteStorageBean sqliteStorageBean;

    public ProfileManager(EquationManager equationManager, SqliteStorageBean sqliteStorageBean) {
        this.equationManager = equationManager;
        this.sqliteStorageBean = sqliteStorageBean;
    }

    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.Aci aci, byte[] profileKey, RecipientKey recipientKey) {
        // Runs on the common fork-join pool; any failure completes the future exceptionally, with
        // the cause wrapped in CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonNode p = new ObjectMapper().readTree(equationManager.getSignalBridge().getNetworkAPI()
                        .call("GET", "/v1/profile/" + aci.toServiceIdString(), null));
                ProfileKey pk = new ProfileKey(profileKey);
                // binaryValue decodes the base64 text. A missing name yields null and an empty one
                // yields zero bytes, and both are stored as a null name.
                byte[] name = p.path("name").binaryValue();
                // NUL characters are removed from the decrypted text before it is stored.
                String decrypted = name == null || name.length == 0 ? null : new String(new ProfileCipherInputStream(
                        new ByteArrayInputStream(name), pk).readAllBytes(), StandardCharsets.UTF_8).replace("\0", "");
                // sealed-sender modes as in UnidentifiedAccessUtil: 3 unrestricted, 2 enabled, 1 disabled
                int mode = p.path("unrestrictedUnidentifiedAccess").asBoolean() ? 3 : p.hasNonNull("unidentifiedAccess") ? 2 : 1;
                UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(aci);
                sqliteStorageBean.getUserData().storeProfile(user.key(), pk, decrypted, mode);
                // A missing avatar reads as empty text, and storeAvatar is then skipped.
                String avatar = p.path("avatar").asText("");
                if (!avatar.isEmpty()) {
                    equationManager.storeAvatar(avatar, pk, user.recipientKey());
                }
                // The returned profile is a new empty object; the fetched data ends up only in
                // storage.
                return new SignalServiceProfile();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }
}
