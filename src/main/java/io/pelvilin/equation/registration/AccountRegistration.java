/*
 * Registers a phone number as a new primary account in two steps on the same instance.
 * registerAccount opens a verification session and asks for a code, keeping the number, the ACI
 * store and the session id in fields. submitCode then verifies the code, registers identity keys
 * and pre-keys for the ACI and PNI identities, stores the returned ids and fresh profile and
 * storage keys, and uploads one-time pre-keys. Every failure becomes a RegistrationResponse, never
 * an exception.
 */
package io.pelvilin.equation.registration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.AccountStore;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;

public class AccountRegistration {
    private static final Logger LOG = Logger.getLogger(AccountRegistration.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int ONE_TIME_PREKEYS = 100;

    private final SqliteStorageBean sqliteStorageBean;
    private final NetworkAPI networkAPI;
    private WaveStore aciStore;
    private String number, sessionId;

    public AccountRegistration(EquationManager equationManager, SqliteStorageBean sqliteStorageBean) {
        this.sqliteStorageBean = sqliteStorageBean;
        this.networkAPI = equationManager.getSignalBridge().getNetworkAPI();
    }

    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) {
        this.number = number;
        this.aciStore = aciStore;
        // With ACI and PNI cleared, the account stays unregistered until submitCode stores the ids
        // the server returns.
        sqliteStorageBean.account().setAci(null);
        sqliteStorageBean.account().setPni(null);
        try {
            // An empty reply makes call return null, so get throws NullPointerException, which is
            // reported like any other failure, with code 600.
            sessionId = call("POST", "/v1/verification/session", JSON.createObjectNode().put("number", number)
                    .put("pushToken", token)).get("id").asText();
            call("POST", "/v1/verification/session/" + sessionId + "/code", JSON.createObjectNode()
                    .put("transport", transport).put("client", "equation"));
            return new RegistrationResponse("Verification code sent to " + number, 200);
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    public RegistrationResponse submitCode(String code) {
        try {
            call("PUT", "/v1/verification/session/" + sessionId + "/code", JSON.createObjectNode().put("code", code));
            WaveStore pniStore = new WaveStore(WaveStore.Type.PNI, sqliteStorageBean);
            ObjectNode body = JSON.createObjectNode().put("sessionId", sessionId);
            // The PNI store is created here and the ACI store is the one given to registerAccount;
            // each supplies its own registration id.
            body.putObject("accountAttributes").put("registrationId", aciStore.getLocalRegistrationId())
                    .put("pniRegistrationId", pniStore.getLocalRegistrationId()).put("fetchesMessages", true);
            for (WaveStore store : new WaveStore[] {aciStore, pniStore}) {
                String kind = store == aciStore ? "aci" : "pni";
                IdentityKeyPair identity = store.getIdentityKeyPair();
                // Takes the first stored signed pre-key, so the store must already hold one, or
                // the step fails. A new Kyber last-resort key is created and stored for each
                // identity.
                SignedPreKeyRecord signed = store.loadSignedPreKeys().get(0);
                KyberPreKeyRecord lastResort = KeyUtil.generateKyberPreKey(identity.getPrivateKey());
                store.storeKyberPreKey(lastResort.getId(), lastResort);
                body.put(kind + "IdentityKey", identity.getPublicKey().serialize());
                body.set(kind + "SignedPreKey", key(signed.getId(), signed.getKeyPair().getPublicKey().serialize(), signed.getSignature()));
                body.set(kind + "PqLastResortPreKey", key(lastResort.getId(), lastResort.getKeyPair().getPublicKey().serialize(),
                        lastResort.getSignature()));
            }
            AccountStore account = sqliteStorageBean.account();
            // The service password must already be in the account store; with the number it forms
            // the Basic credentials.
            String auth = number + ":" + account.getServicePassword();
            JsonNode answer = call("POST", "/v1/registration", body, "Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            // A missing uuid or pni field makes get return null and fails the step.
            ServiceId.Aci aci = new ServiceId.Aci(UUID.fromString(answer.get("uuid").asText()));
            ServiceId.Pni pni = new ServiceId.Pni(UUID.fromString(answer.get("pni").asText()));
            account.setAci(aci);
            account.setPni(pni);
            account.setE164(number);
            UserKey self = sqliteStorageBean.getUserData().storePniVerified(aci, pni, number);
            // The profile key and the storage key seed are fresh random 32-byte values.
            sqliteStorageBean.getUserData().setProfileKey(self, new ProfileKey(KeyUtil.randomBytes(32)));
            sqliteStorageBean.storage().setStorageKey(KeyUtil.deriveStorageKey(KeyUtil.randomBytes(32)));
            // One-time keys are uploaded after the ids are saved, so a failure here reports a
            // failed step while the ids stay stored.
            uploadPreKeys(aciStore, "aci");
            uploadPreKeys(pniStore, "pni");
            return new RegistrationResponse("Registered " + number, 200);
        } catch (Exception ex) {
            return failure(ex);
        }
    }

    /**
     * Stores each of the 100 keys before adding it to the request and sends them under the
     * identity kind, for example /v2/keys?identity=pni; one-time keys carry no signature.
     */
    private void uploadPreKeys(WaveStore store, String kind) throws Exception {
        ObjectNode body = JSON.createObjectNode();
        for (PreKeyRecord preKey : KeyUtil.generatePreKeys(ONE_TIME_PREKEYS)) {
            store.storePreKey(preKey.getId(), preKey);
            body.withArray("preKeys").add(key(preKey.getId(), preKey.getKeyPair().getPublicKey().serialize(), null));
        }
        call("PUT", "/v2/keys?identity=" + kind, body);
    }

    /**
     * Jackson writes the byte arrays as Base64 text; a null signature leaves the field out instead
     * of writing null.
     */
    private static ObjectNode key(int id, byte[] publicKey, byte[] signature) {
        ObjectNode answer = JSON.createObjectNode().put("keyId", id).put("publicKey", publicKey);
        return signature == null ? answer : answer.put("signature", signature);
    }

    /**
     * Header name-value pairs pass through to the network call, and an empty reply returns null
     * instead of being parsed.
     */
    private JsonNode call(String method, String path, ObjectNode body, String... headers) throws IOException {
        byte[] answer = networkAPI.call(method, path, JSON.writeValueAsBytes(body), headers);
        return answer.length == 0 ? null : JSON.readTree(answer);
    }

    /**
     * Uses the exception's status code when it carries one and 600 otherwise, with the exception
     * message as the text.
     */
    private static RegistrationResponse failure(Exception ex) {
        LOG.warning("Registration step failed: " + ex);
        return new RegistrationResponse(ex.getMessage(), ex instanceof NonSuccessfulResponseCodeException n ? n.getCode() : 600);
    }
}
