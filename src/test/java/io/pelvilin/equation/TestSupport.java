package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.signal.SignalBridge;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import standin.StandInServer;

class TestSupport {

    static StandInServer server() throws Exception {
        StandInServer s = new StandInServer();
        s.start();
        // The private static field is replaced by reflection, so the change holds for the rest of
        // the JVM run.
        Field root = SignalBridge.class.getDeclaredField("UNIDENTIFIED_SENDER_TRUST_ROOT");
        root.setAccessible(true);
        root.set(null, Base64.getEncoder().encodeToString(s.trustRoot().serialize()));
        return s;
    }

    static Map<String, Object> config(StandInServer s) {
        return Map.of("serverHost", s.url());
    }

    static EquationManager register(StandInServer s, Path root, String number) {
        EquationManager em = new EquationManager(new SqliteStorageBean(root), config(s));
        assertEquals(200, em.registerAccount(number, null, "sms").getStatusCode());
        assertEquals(200, em.confirmRegistrationCode(s.lastCode(number)).getStatusCode());
        assertNotNull(em.getSelf());
        // A second manager reads back what registration stored, so callers work with persisted
        // state rather than with the registering instance.
        EquationManager answer = new EquationManager(new SqliteStorageBean(root), config(s));
        answer.initialize();
        return answer;
    }
}
