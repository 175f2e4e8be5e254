/*
 * Backs the Signal protocol store with SQL tables, with one instance per identity type. Rows in
 * identity, key_record, session and sender_key carry a store column holding ACI or PNI, so both
 * stores share the tables without seeing each other's rows. Identity keys, registration ids and
 * credentials come from the AccountStore fields chosen by the type. One-time, signed and Kyber
 * prekeys share key_record and are told apart by the kind column. Stored bytes go through a helper
 * that turns null into null and wraps parse failures in IllegalStateException.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.AccountStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

public class WaveStore implements SignalServiceAccountDataStore {
    public enum Type { ACI, PNI }

    /**
     * Lets constructor references that throw checked exceptions, such as PreKeyRecord::new, be
     * passed to the shared loading helpers.
     */
    private interface Parser<T> {
        T parse(byte[] b) throws InvalidMessageException, InvalidKeyException;
    }

    /**
     * Values of the kind column in key_record; they also appear in the messages for missing keys.
     */
    private static final String PRE = "pre", SIGNED = "signed", KYBER = "kyber";
    /**
     * Shared tail of the session queries. It starts with a space so it can follow SELECT record or
     * DELETE; for example, DELETE plus this gives DELETE FROM session WHERE store = ? AND address
     * = ?.
     */
    private static final String SESSION = " FROM session WHERE store = ? AND address = ?";

    /**
     * True for the ACI store; chooses which AccountStore fields the identity and registration
     * lookups read.
     */
    private final boolean aci;
    /**
     * The enum name, ACI or PNI, used as the store column value in every query.
     */
    private final String store;
    private final Db db;
    private final AccountStore account;

    public WaveStore(Type type, SqliteStorageBean bean) {
        this.aci = type == Type.ACI;
        this.store = type.name();
        this.db = bean.db();
        this.account = bean.account();
    }

    public CredentialsProvider getCredentialsProvider() {
        // Each getter reads AccountStore at call time, so later account changes are seen without
        // creating a new provider.
        return new CredentialsProvider() {
            public ServiceId.Aci getAci() { return account.getAci(); }
            public ServiceId.Pni getPni() { return account.getPni(); }
            public String getE164() { return account.getE164(); }
            public int getDeviceId() { return account.getDeviceId(); }
            public String getPassword() { return account.getServicePassword(); }
        };
    }

    /**
     * Clears this store's prekeys, sessions and sender keys, but keeps identity rows and account
     * fields. Table names come from the fixed list, while the store value is bound as a parameter.
     */
    public void reinitialize() {
        for (String table : List.of("key_record", "session", "sender_key")) {
            db.update("DELETE FROM " + table + " WHERE store = ?", store);
        }
    }

    public boolean isInitialized() {
        // Needs both a service id and the matching identity private key.
        return getServiceId() != null && privateKey() != null;
    }

    public ServiceId getServiceId() {
        return aci ? account.getAci() : account.getPni();
    }

    private static <T> T parse(Parser<T> parser, byte[] b) {
        try {
            // A null byte array, meaning no row was found, returns null without calling the
            // parser.
            return b == null ? null : parser.parse(b);
        } catch (InvalidMessageException | InvalidKeyException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        byte[] pub = aci ? account.getAciIdentityPublicKey() : account.getPniIdentityPublicKey();
        return new IdentityKeyPair(parse(IdentityKey::new, pub), parse(ECPrivateKey::new, privateKey()));
    }

    private byte[] privateKey() {
        return aci ? account.getAciIdentityPrivateKey() : account.getPniIdentityPrivateKey();
    }

    @Override
    public int getLocalRegistrationId() {
        String id = aci ? account.getRegistrationId() : account.getPniRegistrationId();
        // Stored as text; a missing id gives 0, and a non-numeric one throws
        // NumberFormatException.
        return id == null ? 0 : Integer.parseInt(id);
    }

    @Override
    public boolean saveIdentity(SignalProtocolAddress address, IdentityKey key) {
        // Reads the old identity and writes the new one under the db lock, so the pair is atomic
        // with respect to other code that locks on db. Returns true only when a different key
        // replaces an existing one, so a first save returns false.
        synchronized (db) {
            IdentityKey old = getIdentity(address);
            // Values are positional: store, address name, then key bytes.
            db.update("INSERT OR REPLACE INTO identity VALUES (?, ?, ?)", store, address.getName(), key.serialize());
            return old != null && !old.equals(key);
        }
    }

    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey key, Direction direction) {
        IdentityKey known = getIdentity(address);
        // Trusted when no key is known yet or the keys match. Receiving is trusted even with a
        // changed key, so only sending to an address whose stored key differs returns false.
        return known == null || known.equals(key) || direction == Direction.RECEIVING;
    }

    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        // Looked up by address name only, so all devices of one address share a single identity.
        return parse(IdentityKey::new, db.one("SELECT identity_key FROM identity WHERE store = ? AND address = ?",
                rs -> rs.getBytes(1), store, address.getName()));
    }

    private byte[] keyBytes(String kind, int id) {
        return db.one("SELECT record FROM key_record WHERE store = ? AND kind = ? AND id = ?", rs -> rs.getBytes(1),
                store, kind, id);
    }

    /**
     * A missing row raises InvalidKeyIdException, for example "No signed prekey with id 7"; a row
     * that fails to parse raises IllegalStateException instead.
     */
    private <T> T loadKey(String kind, Parser<T> parser, int id) throws InvalidKeyIdException {
        T answer = parse(parser, keyBytes(kind, id));
        if (answer == null) {
            throw new InvalidKeyIdException("No " + kind + " prekey with id " + id);
        }
        return answer;
    }

    private <T> List<T> loadKeys(String kind, Parser<T> parser) {
        // Rows are ordered by id, and any row that fails to parse aborts the whole list with
        // IllegalStateException.
        return db.list("SELECT record FROM key_record WHERE store = ? AND kind = ? ORDER BY id",
                rs -> parse(parser, rs.getBytes(1)), store, kind);
    }

    private void storeKey(String kind, int id, byte[] record) {
        // Column order is store, kind, id, record.
        db.update("INSERT OR REPLACE INTO key_record VALUES (?, ?, ?, ?)", store, kind, id, record);
    }

    private void removeKey(String kind, int id) {
        db.update("DELETE FROM key_record WHERE store = ? AND kind = ? AND id = ?", store, kind, id);
    }

    @Override
    public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException { return loadKey(PRE, PreKeyRecord::new, id); }
    @Override
    public void storePreKey(int id, PreKeyRecord record) { storeKey(PRE, id, record.serialize()); }
    /**
     * Checks only that a row exists; the bytes are not parsed.
     */
    @Override
    public boolean containsPreKey(int id) { return keyBytes(PRE, id) != null; }
    @Override
    public void removePreKey(int id) { removeKey(PRE, id); }

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException { return loadKey(SIGNED, SignedPreKeyRecord::new, id); }

    @Override
    public List<SignedPreKeyRecord> loadSignedPreKeys() { return loadKeys(SIGNED, SignedPreKeyRecord::new); }
    @Override
    public void storeSignedPreKey(int id, SignedPreKeyRecord record) { storeKey(SIGNED, id, record.serialize()); }
    @Override
    public boolean containsSignedPreKey(int id) { return keyBytes(SIGNED, id) != null; }
    @Override
    public void removeSignedPreKey(int id) { removeKey(SIGNED, id); }

    @Override
    public KyberPreKeyRecord loadKyberPreKey(int id) throws InvalidKeyIdException { return loadKey(KYBER, KyberPreKeyRecord::new, id); }

    @Override
    public List<KyberPreKeyRecord> loadKyberPreKeys() { return loadKeys(KYBER, KyberPreKeyRecord::new); }
    @Override
    public void storeKyberPreKey(int id, KyberPreKeyRecord record) { storeKey(KYBER, id, record.serialize()); }
    @Override
    public boolean containsKyberPreKey(int id) { return keyBytes(KYBER, id) != null; }

    @Override
    public void markKyberPreKeyUsed(int id) {
    }

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        // Sessions are keyed by address name and device id; with no row, the result is null.
        return parse(SessionRecord::new, db.one("SELECT record" + SESSION + " AND device = ?", rs -> rs.getBytes(1),
                store, address.getName(), address.getDeviceId()));
    }

    /**
     * All or nothing: the first address without a session throws NoSessionException, and the
     * records found so far are dropped.
     */
    @Override
    public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        List<SessionRecord> answer = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            SessionRecord record = loadSession(address);
            if (record == null) {
                throw new NoSessionException("No session for " + address);
            }
            answer.add(record);
        }
        return answer;
    }

    @Override
    public List<Integer> getSubDeviceSessions(String name) {
        // Lists the device ids stored for the name, leaving out device 1.
        return db.list("SELECT device" + SESSION + " AND device != 1", rs -> rs.getInt(1), store, name);
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        // Column order is store, address name, device id, record.
        db.update("INSERT OR REPLACE INTO session VALUES (?, ?, ?, ?)", store, address.getName(), address.getDeviceId(),
                record.serialize());
    }

    /**
     * Parses the stored record, so an unreadable row throws IllegalStateException instead of
     * returning false.
     */
    @Override
    public boolean containsSession(SignalProtocolAddress address) { return loadSession(address) != null; }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        db.update("DELETE" + SESSION + " AND device = ?", store, address.getName(), address.getDeviceId());
    }

    /**
     * Removes the sessions of every device of the name in this store.
     */
    @Override
    public void deleteAllSessions(String name) { db.update("DELETE" + SESSION, store, name); }

    @Override
    public void storeSenderKey(SignalProtocolAddress sender, UUID distributionId, SenderKeyRecord record) {
        // Distribution ids are stored as UUID strings, and loadSenderKey matches them in the same
        // form.
        db.update("INSERT OR REPLACE INTO sender_key VALUES (?, ?, ?, ?, ?)", store, sender.getName(),
                sender.getDeviceId(), distributionId.toString(), record.serialize());
    }

    @Override
    public SenderKeyRecord loadSenderKey(SignalProtocolAddress sender, UUID distributionId) {
        // Keyed by store, address name, device id and distribution id; with no row, the result is
        // null.
        return parse(SenderKeyRecord::new, db.one("SELECT record FROM sender_key WHERE store = ? AND address = ?"
                + " AND device = ? AND distribution_id = ?", rs -> rs.getBytes(1), store, sender.getName(),
                sender.getDeviceId(), distributionId.toString()));
    }
}
