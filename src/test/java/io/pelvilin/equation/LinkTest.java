/*
 * Links EquationManager as a second device of an account registered on a StandInServer, then tests
 * message delivery, history transfer and unlinking on that single link. link() provisions once for
 * the class: startProvisioning reports a URL, PrimaryDevice answers it, and the resulting
 * ProvisionMessage feeds createAccount. The ordered tests depend on one another: a transfer with a
 * bad MAC is refused before a good upload is imported, and unlinking runs last because it removes
 * the device.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.provision.ProvisioningClient;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;
import standin.PrimaryDevice;
import standin.StandInServer;

/** A phone's account links this device, then transfers its history; one link for the class (qemu is slow). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LinkTest {

    static final String NUMBER = "+15550006001";
    /**
     * Collects the progress strings passed to createAccount and requestTransfer. The import test
     * looks for its summary line here.
     */
    final List<String> updates = new CopyOnWriteArrayList<>();
    /**
     * The same options value goes to createAccount both in link() and in the refusal test.
     */
    final DeviceLinkOptions transfer = new DeviceLinkOptions(false, false, true, null);
    StandInServer server;
    PrimaryDevice phone;
    EquationManager em;
    /**
     * Kept so the transfer tests can reuse its ephemeral backup key, and so the fresh manager has
     * a real message to refuse.
     */
    ProvisionMessage pm;

    @BeforeAll
    void link() throws Exception {
        server = TestSupport.server();
        phone = new PrimaryDevice(server, TestSupport.register(server, Files.createTempDirectory("phone"), NUMBER).getSqliteStorageBean());
        em = new EquationManager(new SqliteStorageBean(Files.createTempDirectory("link")), TestSupport.config(server));
        em.initialize();
        // The futures carry the provisioning callbacks over to this thread. Each get below waits
        // up to 60 seconds.
        CompletableFuture<String> url = new CompletableFuture<>();
        CompletableFuture<ProvisionMessage> message = new CompletableFuture<>();
        em.startProvisioning(new ProvisioningClient() {
            public void gotProvisioningUrl(String u) { url.complete(u); }
            public void gotProvisionMessage(ProvisionMessage m) { message.complete(m); }
        });
        // The phone must answer the URL before the ProvisionMessage can arrive, so the two waits
        // run in this order.
        phone.answer(url.get(60, TimeUnit.SECONDS));
        pm = message.get(60, TimeUnit.SECONDS);
        em.createAccount(pm, "laptop", transfer, updates::add);
    }

    @AfterAll
    void stop() {
        server.stop();
    }

    @Test
    @Order(1)
    void linkedDeviceReceivesMessagesToTheAccount() throws Exception {
        assertTrue(em.isProvisioned());
        assertEquals(phone.aci, em.getSelf().aci());
        // Device IDs 1 and 2 on the server are the primary and this linked device.
        assertEquals(Set.of(1, 2), server.devices(NUMBER));
        EquationManager friend = TestSupport.register(server, Files.createTempDirectory("friend"), "+15550006002");
        EquationManagerTest.listen(em);
        EquationManagerTest.listen(friend);
        em.startListening();
        // The friend sends to the phone's ACI. The linked device gets its own copy because it
        // belongs to the same account.
        friend.sendMessage(friend.getSqliteStorageBean().getUserData().getUserForServiceId(phone.aci).recipientKey(), new Message("hi all"), 0, null);
        var onLinked = em.getSqliteStorageBean().getUserData().getUserForServiceId(friend.getSelf().aci()).recipientKey();
        // Polls every 200 ms, up to 600 times (two minutes in all), until a message from the
        // friend is stored.
        for (int i = 0; i < 600 && em.getMessagesForRecipientKey(onLinked).isEmpty(); i++) Thread.sleep(200);
        assertEquals("hi all", em.getMessagesForRecipientKey(onLinked).get(0).body());
    }

    @Test
    @Order(2)
    void transferWithBadMacIsRefused() throws Exception {
        // The archive uploaded with true must be rejected: the future fails, and its cause must be
        // IllegalArgumentException.
        phone.uploadTransferArchive(2, true);
        var e = assertThrows(ExecutionException.class, () -> em.requestTransfer(updates::add, pm.getEphemeralBackupKey().toByteArray(), phone.aci).get());
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    @Test
    @Order(3)
    void transferImportsTheMessages() throws Exception {
        // With false the upload must import. Afterwards the contact's two messages and the
        // six-item progress line are checked.
        phone.uploadTransferArchive(2, false);
        em.requestTransfer(updates::add, pm.getEphemeralBackupKey().toByteArray(), phone.aci).get();
        var contact = em.getSqliteStorageBean().getUserData().findByAci(phone.contact).recipientKey();
        assertEquals(List.of("hello", "hello back"), em.getMessagesForRecipientKey(contact).stream().map(MessageRecord::body).toList());
        assertTrue(updates.contains("Imported 6 items"));
    }

    @Test
    @Order(4)
    void unlinkRemovesTheDevice() {
        // After unlink only the primary device, ID 1, remains on the server.
        em.unlink();
        assertEquals(Set.of(1), server.devices(NUMBER));
    }

    @Test
    void createAccountWithoutProvisioningThrows() throws Exception {
        // This test has no @Order, so it runs after the ordered ones. It needs pm from link().
        EquationManager fresh = new EquationManager(new SqliteStorageBean(Files.createTempDirectory("fresh")), Map.of());
        // This manager never started provisioning, so it must refuse a ProvisionMessage from
        // another session.
        assertThrows(IllegalArgumentException.class, () -> fresh.createAccount(pm, "laptop", transfer, updates::add));
    }
}
