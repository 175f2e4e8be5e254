/*
 * Tests registration against one StandInServer shared by the class, each test with its own
 * temporary root. The cases are a full registration that persists and reloads, a wrong
 * verification code that leaves nothing provisioned, and an unreachable server that is reported to
 * network listeners.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.equation.user.UserRecord;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.metadata.certificate.SenderCertificate;
import standin.StandInServer;

class RegistrationTest {

    static StandInServer server;

    @TempDir
    Path root;

    @BeforeAll
    static void start() throws Exception {
        server = TestSupport.server();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void registerThenStartOnTheSameStorage() throws Exception {
        // Clears the shared sender certificate first, so the check below sees one obtained during
        // this registration.
        UnidentifiedAccessUtil.setSenderCertificate(null);
        EquationManager em = TestSupport.register(server, root, "+15550001");
        assertTrue(em.isProvisioned());
        UserRecord self = em.getSelf();
        assertEquals("+15550001", self.e164());
        assertNotNull(self.pni());
        assertEquals(self.aci(), em.getAccount().getAci());
        // The account must have been given a 32-byte profile key.
        assertEquals(32, em.getAccount().getProfileKey().length);
        // Registration must also leave a storage key for the storage service.
        assertNotNull(em.getSqliteStorageBean().storage().getStorageKey());
        byte[] certificate = UnidentifiedAccessUtil.getUnidentifiedAccess(3, null).senderCertificate();
        assertEquals(self.aci(), new SenderCertificate(certificate).getSenderAci(), "the server's ACI, certified");

        assertFalse(em.isUseQuic());
        // setUseQuic must persist. After shutdown, a new manager on the same root with no config
        // must still report true.
        em.setUseQuic(true);
        em.shutdown();
        assertTrue(new EquationManager(new SqliteStorageBean(root), Map.of()).isUseQuic());
    }

    @Test
    void wrongCodeRegistersNothing() {
        EquationManager em = new EquationManager(new SqliteStorageBean(root), TestSupport.config(server));
        assertEquals(200, em.registerAccount("+15550002", null, "sms").getStatusCode());
        // Picks a code that surely differs from the one the server issued: 111111 if that was
        // 000000, otherwise 000000.
        String wrong = "000000".equals(server.lastCode("+15550002")) ? "111111" : "000000";
        assertEquals(403, em.confirmRegistrationCode(wrong).getStatusCode());
        assertFalse(em.isProvisioned());
        // A fresh manager on the same root shows that the failed confirmation wrote no account.
        EquationManager again = new EquationManager(new SqliteStorageBean(root), Map.of());
        assertFalse(again.isProvisioned());
        assertNull(again.getSelf());
    }

    @Test
    void unreachableServerIsHeardByNetworkListeners() throws Exception {
        // Starting and then stopping the server gives a URL that nothing answers.
        StandInServer gone = new StandInServer();
        gone.start();
        EquationManager em = new EquationManager(new SqliteStorageBean(root), TestSupport.config(gone));
        gone.stop();
        List<Boolean> heard = new CopyOnWriteArrayList<>();
        em.addNetworkListener(heard::add);
        // The test expects status 600 here, together with exactly one false delivered to the
        // network listener.
        assertEquals(600, em.registerAccount("+15550003", null, "sms").getStatusCode());
        assertEquals(List.of(false), heard);
        assertFalse(em.isProvisioned());
    }
}
