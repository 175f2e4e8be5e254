package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.ServiceId;
import standin.StandInServer;

class CallsAndTestModeTest {

    @TempDir
    Path root;

    RecipientKey peer(EquationManager em) {
        return em.getSqliteStorageBean().getUserData().getUserForServiceId(new ServiceId.Aci(UUID.randomUUID())).recipientKey();
    }

    @Test
    void outgoingCallIsRecordedChangedAndEnded() {
        EquationManager em = new EquationManager(new SqliteStorageBean(root), Map.of());
        RecipientKey peer = peer(em);
        Call call = em.startOutgoingCall(peer, false);
        CallRecord started = em.getAllCalls().get(0);
        assertEquals(peer, started.recipientKey());
        assertTrue(started.outgoing() && !started.video() && started.ended() == 0);
        em.enableVideoCall(call, true);
        assertTrue(call.isVideo() && em.getAllCalls().get(0).video());
        em.hangupCall(call);
        assertTrue(em.getAllCalls().get(0).ended() >= started.started());
        assertEquals(1, em.getAllCalls().size());
    }

    @Test
    void testModeRegistersAndSendsOffline() throws Exception {
        SqliteStorageBean store = new SqliteStorageBean(root);
        Map<String, Object> config = Map.of("testMode", true);
        EquationManager em = new EquationManager(store, config);
        assertTrue(em.initialize());
        assertEquals(200, em.registerAccount("+15550001", null, "sms").getStatusCode());
        assertEquals(200, em.confirmRegistrationCode("123456").getStatusCode());

        em = new EquationManager(store, config);
        assertTrue(em.isProvisioned());
        assertEquals("+15550001", em.getSelf().e164());
        em.initialize();
        List<String> heard = new CopyOnWriteArrayList<>();
        em.setMessageListener(new MessagingClient() {
            @Override
            public void gotMessageRecord(MessageRecord message) {
                heard.add("message");
            }

            @Override
            public void gotReceiptMessage(RecipientKey sender, RecipientKey receiver, int type, List<Long> ts, long t) {
                heard.add("receipt " + type);
            }
        });
        em.startListening();
        RecipientKey peer = peer(em);
        em.sendMessage(peer, new Message("hello"), 0, null);
        assertEquals(List.of("message", "receipt " + ReceiptType.SENT.getV()), heard);
        assertEquals(ReceiptType.SENT, store.getMessageData().getByToRecipientKey(peer).get(0).receiptType());
    }

    @Test
    void proxyRelaysToServer() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("equation.proxy.port", String.valueOf(port));
        System.setProperty("equation.proxy.target", server.url());
        SqliteStorageBean store = new SqliteStorageBean(root);
        store.preference().putBoolean("proxyserver.enabled", true);
        new EquationManager(store, Map.of("serverHost", server.url()));

        String relay = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(relay
                + "/v1/verification/session")).POST(HttpRequest.BodyPublishers.ofString("{\"number\":\"+15550002\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode());
        assertTrue(answer.body().contains("\"id\""));
        server.stop();
    }
}
