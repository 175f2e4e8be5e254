/*
 * Links this installation as a secondary device. A background thread opens a provisioning address
 * and publishes it, together with an ephemeral public key, as a link URL. It then polls until the
 * primary device's encrypted ProvisionMessage arrives, decrypts it with keys derived from the
 * ephemeral key, stores it in a field and hands it to the client. createAccount turns that message
 * into stored account data, registers the device with fresh pre-keys and returns an Account. It
 * must therefore run only after the message has arrived.
 */
package io.pelvilin.equation.provision;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.AccountStore;
import io.pelvilin.clientdata.user.AccountPart;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kdf.HKDF;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionEnvelope;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ProvisioningManager {
    private static final Logger LOG = Logger.getLogger(ProvisioningManager.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SqliteStorageBean sqliteStorageBean;
    private final ProvisioningClient provisioningClient;
    private final NetworkAPI networkAPI;
    /**
     * Generated once per manager: its public key goes into the link URL and its private key
     * decrypts the reply, so both steps depend on this one instance.
     */
    private final ECKeyPair ephemeral = Curve.generateKeyPair();
    /**
     * Volatile so the polling thread sees a stop() call made from another thread.
     */
    private volatile boolean stopped;
    /**
     * Set by the polling thread and read by createAccount; it stays null until a message arrives.
     */
    private ProvisionMessage provisionMessage;

    public ProvisioningManager(EquationManager equationManager, SqliteStorageBean sqliteStorageBean,
            ProvisioningClient provisioningClient, NetworkAPI networkAPI) {
        this.sqliteStorageBean = sqliteStorageBean;
        this.provisioningClient = provisioningClient;
        this.networkAPI = networkAPI;
    }

    /**
     * Each call starts a new daemon thread, which does not keep the JVM alive. An empty reply
     * means nothing has arrived yet, so the thread waits 500 ms and asks again. The first
     * non-empty reply is decrypted and handed to the client, which ends the thread. Any failure,
     * including a bad MAC, is only logged, and the client hears nothing more.
     */
    public void start() {
        Thread t = new Thread(() -> {
            try {
                String address = JSON.readTree(networkAPI.call("POST", "/v1/provisioning", null)).path("address").asText();
                // The Base64 public key is URL-encoded because Base64 text can contain +, / and =.
                provisioningClient.gotProvisioningUrl("sgnl://linkdevice?uuid=" + address + "&pub_key="
                        + URLEncoder.encode(Base64.getEncoder().encodeToString(ephemeral.getPublicKey().serialize()), UTF_8));
                while (!stopped) {
                    byte[] answer = networkAPI.call("GET", "/v1/provisioning/" + address, null);
                    if (answer.length > 0) {
                        provisionMessage = decrypt(ProvisionEnvelope.parseFrom(Base64.getDecoder()
                                .decode(JSON.readTree(answer).path("body").asText())));
                        provisioningClient.gotProvisionMessage(provisionMessage);
                        return;
                    }
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Provisioning failed", e);
            }
        }, "provisioning");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Both sides get the same 64 bytes: the ECDH agreement of one side's private key with the
     * other side's public key, expanded by HKDF under a fixed info string.
     */
    public static byte[] cipherKeys(ECPublicKey theirs, ECPrivateKey ours) {
        return HKDF.deriveSecrets(ours.calculateAgreement(theirs), "TextSecure Provisioning Message".getBytes(UTF_8), 64);
    }

    /**
     * The body holds a version byte that must be 1, a 16-byte IV, the ciphertext, and a 32-byte
     * MAC over everything before it. For an 81-byte body, n is 49: the MAC covers bytes 0 to 48,
     * bytes 1 to 16 are the IV, and bytes 17 to 48 are decrypted. The MAC is checked before
     * anything is decrypted.
     */
    private ProvisionMessage decrypt(ProvisionEnvelope envelope) throws Exception {
        byte[] keys = cipherKeys(new ECPublicKey(envelope.getPublicKey().toByteArray()), ephemeral.getPrivateKey());
        byte[] body = envelope.getBody().toByteArray();
        int n = body.length - 32;
        if (body[0] != 1 || !MessageDigest.isEqual(AttachmentUtil.mac(keys).doFinal(Arrays.copyOf(body, n)), Arrays.copyOfRange(body, n, body.length))) {
            throw new GeneralSecurityException("Bad provisioning message");
        }
        return ProvisionMessage.parseFrom(AttachmentUtil.cipher(Cipher.DECRYPT_MODE, keys, Arrays.copyOfRange(body, 1, 17)).doFinal(body, 17, n - 17));
    }

    /**
     * Requires the message from start; before it arrives pm is null and its first use throws
     * NullPointerException. The password is a random UUID string. Both registration ids fall in 1
     * to 16383, because nextInt(16383) yields 0 to 16382. The primary's identity keys are written
     * to the account store before the two stores are reinitialized and asked for their key pairs.
     */
    public Account createAccount(String number, String deviceName, WaveStore aciStore, WaveStore pniStore) throws IOException {
        ProvisionMessage pm = provisionMessage;
        try {
            String password = UUID.randomUUID().toString();
            int registrationId = RANDOM.nextInt(16383) + 1, pniRegistrationId = RANDOM.nextInt(16383) + 1;
            AccountStore store = sqliteStorageBean.account();
            store.setPni(new ServiceId.Pni(UUID.fromString(pm.getPni())));
            store.setE164(number);
            store.setServicePassword(password);
            store.setRegistrationId(String.valueOf(registrationId));
            store.setPniRegistrationId(String.valueOf(pniRegistrationId));
            store.setAciIdentityPublicKey(pm.getAciIdentityKeyPublic().toByteArray());
            store.setAciIdentityPrivateKey(pm.getAciIdentityKeyPrivate().toByteArray());
            store.setPniIdentityPublicKey(pm.getPniIdentityKeyPublic().toByteArray());
            store.setPniIdentityPrivateKey(pm.getPniIdentityKeyPrivate().toByteArray());
            aciStore.reinitialize();
            pniStore.reinitialize();
            // The aci and pni maps use different key prefixes, so merging them loses nothing.
            // Map.of rejects nulls, so a null deviceName throws NullPointerException before any
            // request is made.
            Map<String, Object> body = new HashMap<>(preKeys("aci", aciStore.getIdentityKeyPair(), aciStore));
            body.putAll(preKeys("pni", pniStore.getIdentityKeyPair(), pniStore));
            body.put("verificationCode", pm.getProvisioningCode());
            body.put("accountAttributes", Map.of("registrationId", registrationId, "pniRegistrationId", pniRegistrationId,
                    "fetchesMessages", true, "name", deviceName));
            // Basic credentials made of the number and the fresh password, the same pair stored
            // above.
            byte[] linked = networkAPI.call("PUT", "/v1/devices/link", JSON.writeValueAsBytes(body), "Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((number + ":" + password).getBytes(UTF_8)));
            store.setDeviceId(JSON.readTree(linked).path("deviceId").asInt());
            store.setAci(new ServiceId.Aci(UUID.fromString(pm.getAci()))); // last: from here on the device counts as provisioned
            // The storage key is derived from the master key that the primary device sent.
            sqliteStorageBean.storage().setStorageKey(KeyUtil.deriveStorageKey(pm.getMasterKey().toByteArray()));
            Account account = new Account();
            account.setAci(store.getAci());
            account.setPni(store.getPni());
            account.setE164(number);
            account.fillFromAccountPart(new AccountPart(null, pm.getProfileKey().toByteArray(), null));
            return account;
        } catch (InvalidKeyException e) {
            throw new IOException(e);
        }
    }

    /**
     * Creates one signed pre-key and one Kyber last-resort pre-key from the identity private key.
     * They are stored only when a store is given, and are returned as request fields named by
     * kind, for example aciSignedPreKey and aciPqLastResortPreKey. Jackson writes the byte arrays
     * in the map as Base64 strings.
     */
    public static Map<String, Object> preKeys(String kind, IdentityKeyPair identity, WaveStore store) throws InvalidKeyException {
        SignedPreKeyRecord signed = KeyUtil.generateSignedPreKey(identity.getPrivateKey());
        KyberPreKeyRecord kyber = KeyUtil.generateKyberPreKey(identity.getPrivateKey());
        if (store != null) {
            store.storeSignedPreKey(signed.getId(), signed);
            store.storeKyberPreKey(kyber.getId(), kyber);
        }
        return Map.of(kind + "SignedPreKey", Map.of("keyId", signed.getId(), "publicKey", signed.getKeyPair().getPublicKey().serialize(),
                "signature", signed.getSignature()), kind + "PqLastResortPreKey", Map.of("keyId", kyber.getId(),
                "publicKey", kyber.getKeyPair().getPublicKey().serialize(), "signature", kyber.getSignature()));
    }

    /**
     * Only ends the polling loop at its next check; a request already in progress completes first.
     */
    public void stop() {
        stopped = true;
    }
}
