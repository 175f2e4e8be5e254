/*
 * Tests EquationManager on a fresh local store with no server: startup without an account, draft
 * storage with its listener events, and the creation of users, recipients and channels on first
 * contact. listen installs a dynamic proxy as the MessagingClient, so tests can check which
 * callbacks fired and in what order.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.ServiceId;

class EquationManagerTest {

    @TempDir
    Path root;

    /**
     * Records only method names, not arguments. The proxy returns null for every call. Other test
     * classes reuse this helper.
     */
    static List<String> listen(EquationManager em) {
        List<String> calls = new CopyOnWriteArrayList<>();
        em.setMessageListener((MessagingClient) Proxy.newProxyInstance(MessagingClient.class.getClassLoader(),
                new Class<?>[]{MessagingClient.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        return calls;
    }

    @Test
    void initializeWithoutAccount() {
        EquationManager em = new EquationManager(new SqliteStorageBean(root), Map.of());
        assertTrue(em.initialize());
        assertFalse(em.isProvisioned());
        // Without an account there is no self user.
        assertNull(em.getSelf());
        // initialize must create the attachments directory under the storage root even when no
        // account exists.
        assertTrue(Files.isDirectory(root.resolve("attachments")));
    }

    @Test
    void draftsReachStoreAndListener() {
        EquationManager em = new EquationManager(new SqliteStorageBean(root), Map.of());
        List<String> calls = listen(em);
        UserDbRecord peer = em.getSqliteStorageBean().getUserData()
                .getUserForServiceId(new ServiceId.Aci(UUID.randomUUID()));
        ChannelKey channel = em.getChannelByRecipientKey(peer.recipientKey()).key();

        // The second update replaces the draft rather than adding one, and clearing leaves
        // getDraftForChannel empty. Each of the three steps raises exactly one listener event.
        em.updateDraft(channel, new UpdateDraftRequest("hello"));
        assertEquals("hello", em.getDraftForChannel(channel).orElseThrow().body());
        em.updateDraft(channel, new UpdateDraftRequest("hello again"));
        assertEquals("hello again", em.getDraftForChannel(channel).orElseThrow().body());
        em.clearDraft(channel);
        assertTrue(em.getDraftForChannel(channel).isEmpty());
        assertEquals(List.of("updatedDraft", "updatedDraft", "clearedDraft"), calls);
    }

    @Test
    void firstContactCreatesUserRecipientAndChannelOnce() throws Exception {
        SqliteStorageBean store = new SqliteStorageBean(root);
        EquationManager em = new EquationManager(store, Map.of());
        ServiceId.Aci aci = new ServiceId.Aci(UUID.randomUUID());
        // findByAci only reads. getUserForServiceId is the call that creates the user, and a
        // repeated call returns the same key.
        assertNull(store.getUserData().findByAci(aci), "a lookup creates nothing");

        UserDbRecord first = store.getUserData().getUserForServiceId(aci);
        UserDbRecord again = store.getUserData().getUserForServiceId(aci);
        assertEquals(first.key(), again.key());
        assertEquals(aci, store.getUserData().findByAci(aci).aci());
        // The service ID is resolved back from the recipient key that was created alongside the
        // user.
        assertEquals(aci, em.getServiceId(first.recipientKey()));
        assertNotNull(em.getChannelByRecipientKey(first.recipientKey()));
        // One user and one channel show that the repeated getUserForServiceId and the channel
        // lookup added no duplicates.
        assertEquals(1, em.getAllUsers().size());
        assertEquals(1, em.getAllChannels().size());
        // An unknown recipient key gives null rather than creating a channel.
        assertNull(em.getChannelByRecipientKey(new RecipientKey(999)));
    }
}
