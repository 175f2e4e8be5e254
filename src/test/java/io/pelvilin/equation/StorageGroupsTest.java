/*
 * Fills the storage service of one registered account with a contact, a group and an account
 * record through StorageWriter, then starts a manager and checks what sync stores. Setup publishes
 * the server's zkgroup parameters on SignalBridge, writes a profile with a name and an avatar, and
 * waits for updateAccount before any test runs. The tests cover incremental sync, profile
 * decryption, usernames, a group without us, and group messaging among three accounts. await polls
 * the shared calls list of listener method names.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.signal.SignalBridge;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.usernames.Username;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;
import org.whispersystems.signalservice.internal.storage.StorageRecord;
import standin.StandInServer;
import standin.StorageWriter;

/** One registered account whose phone (StorageWriter) filled the storage service before the manager started. */
class StorageGroupsTest {

    @TempDir
    static Path root;
    static StandInServer server;
    static StorageWriter phone;
    static EquationManager em;
    static List<String> calls;
    static ServiceId.Aci me;
    /**
     * A random 32-byte profile key, shared by the profile write, the account record and
     * profileNameIsDecrypted.
     */
    static byte[] profileKey = new java.security.SecureRandom().generateSeed(32);

    @BeforeAll
    static void setup() throws Exception {
        server = TestSupport.server();
        // The static field must hold this server's parameters before any manager on this server
        // handles groups.
        SignalBridge.ZKGROUP_SERVER_PUBLIC_PARAMS = Base64.getEncoder().encodeToString(server.zkPublicParams());
        SqliteStorageBean db = TestSupport.register(server, root, "+15550005").getSqliteStorageBean();
        me = db.account().getAci();
        // StorageWriter logs in with the account's own ACI and password and encrypts with its
        // storage key, so its writes look like the account's phone.
        phone = new StorageWriter(server.url(), me.toServiceIdString(), db.account().getServicePassword(), db.storage().getStorageKey());
        // setProfile returns the avatar's path, and the account record then points to it.
        String avatar = phone.setProfile(profileKey, "Alice", new byte[]{1, 2, 3});
        // The Friends group is created with only us as a member.
        phone.write(contact(), group(phone.createGroup("Friends", me)),
                StorageRecord.newBuilder().setAccount(AccountRecord.newBuilder().setProfileKey(ByteString.copyFrom(profileKey))
                        .setAvatarUrlPath(avatar)).build());
        em = new EquationManager(new SqliteStorageBean(root), TestSupport.config(server));
        calls = EquationManagerTest.listen(em);
        // Before the first sync read receipts are still enabled. The test below checks that sync
        // turns them off.
        assertTrue(em.getAccount().isReadReceiptsEnabled());
        em.initialize();
        // initialize starts the sync, and updateAccount is the event setup waits for.
        await("updateAccount");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static StorageRecord contact() {
        return StorageRecord.newBuilder().setContact(ContactRecord.newBuilder().setAci(UUID.randomUUID().toString())).build();
    }

    static StorageRecord group(byte[] masterKey) {
        return StorageRecord.newBuilder().setGroupV2(GroupV2Record.newBuilder().setMasterKey(ByteString.copyFrom(masterKey))).build();
    }

    static void await(String call) throws InterruptedException {
        await(() -> calls.contains(call));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 1200 times at 100 ms intervals, two minutes in all, then asserts with the
        // calls seen so far as the failure message.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), calls.toString());
    }

    @Test
    void syncStoresContactsGroupAndAccount() throws Exception {
        assertTrue(calls.containsAll(List.of("storeLocalManifest", "updateUser", "updateGroupRecord", "updateAccount")), calls.toString());
        assertEquals("Friends", em.getAllGroups().get(0).title());
        assertEquals(2, em.getAllUsers().size());
        assertEquals(3, em.getAllChannels().size());
        // The avatar bytes given to setProfile must have been downloaded into the file the account
        // now points to.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Path.of(em.getAccount().getAvatarPath())));
        // The synced account record does not set read receipts, so the true seen before sync
        // becomes false.
        assertFalse(em.getAccount().isReadReceiptsEnabled());

        calls.clear();
        // After clearing the calls list, one more contact on the storage service must yield
        // exactly one updateUser and no group update. The sync therefore applies only the new
        // record.
        phone.write(contact());
        em.syncStorage();
        assertEquals(1, Collections.frequency(calls, "updateUser"), calls.toString());
        assertFalse(calls.contains("updateGroupRecord"));
        assertEquals(3, em.getAllUsers().size());
    }

    @Test
    void profileNameIsDecrypted() throws Exception {
        calls.clear();
        // Fetching our own profile with the key that encrypted it must put the decrypted name into
        // our user row.
        em.retrieveUserByUuidAndProfileKey(me.getRawUUID(), profileKey);
        await("updateUser");
        assertEquals("Alice", em.getSqliteStorageBean().getUserData().findByAci(me).profileName());
    }

    @Test
    void usernameReservedConfirmedAndFound() {
        // The Username from reserveUsername is what confirmation stores. Searching its full string
        // must resolve to our ACI's UUID.
        Username name = em.reserveUsername("alice");
        assertTrue(em.confirmReservation(name));
        assertEquals(name.getUsername(), em.getAccount().getUsername());
        assertEquals(me.getRawUUID().toString(), em.searchByUsername(name.getUsername()));
    }

    @Test
    void groupWeAreNotInIsNull() throws Exception {
        // The group's only member is a random ACI, so fetching it as this account gives null.
        assertNull(em.retrieveGroupFromMasterKeyBytes(phone.createGroup("Others", new ServiceId.Aci(UUID.randomUUID()))));
    }

    static boolean got(EquationManager x, String body) {
        // True when a group titled Pair on x holds a message with this body. Used to poll each
        // member's store.
        return x.getAllGroups().stream().anyMatch(g -> "Pair".equals(g.title()) && x.getMessagesForRecipientKey(g.recipient().key())
                .stream().anyMatch(m -> m.body().equals(body)));
    }

    @Test
    void groupMessageReachesTheOtherMember() throws Exception {
        // b and c exist only from this test on, so other tests never see them as group members.
        EquationManager b = TestSupport.register(server, root.resolve("b"), "+15550006");
        EquationManager c = TestSupport.register(server, root.resolve("c"), "+15550007");
        EquationManagerTest.listen(b);
        List<String> cCalls = EquationManagerTest.listen(c);
        b.startListening();
        c.startListening();
        // Fetching the group with all three members stores it on em, which gives the recipient key
        // to send to.
        GroupRecord group = em.retrieveGroupFromMasterKeyBytes(phone.createGroup("Pair", me, b.getSelf().aci(), c.getSelf().aci()));
        calls.clear();
        Path file = Files.write(root.resolve("group.txt"), new byte[] {7});
        em.sendGroupMessage(group.recipient().key(), new Message("hi all"), List.of(new Attachment(file, "text/plain")));
        // The message and its attachment are stored locally before sendGroupMessage returns, so no
        // waiting is needed. The send must also have raised gotReceiptMessage.
        assertEquals(1, em.getAttachmentsByMessageKey(em.getMessagesForRecipientKey(group.recipient().key()).get(0).key()).size());
        assertTrue(calls.contains("gotReceiptMessage"), calls.toString());
        await(() -> got(b, "hi all") && got(c, "hi all"));
        // c replies in its only group, which is Pair.
        c.sendGroupMessage(c.getAllGroups().get(0).recipient().key(), new Message("me too"), List.of());
        await(() -> got(b, "me too"));
        cCalls.clear();
        // b marks the group read up to now, and c must receive the resulting receipt.
        b.clientRead(b.getChannelByRecipientKey(b.getAllGroups().get(0).recipient().key()).key(), System.currentTimeMillis());
        await(() -> cCalls.contains("gotReceiptMessage"));
    }
}
