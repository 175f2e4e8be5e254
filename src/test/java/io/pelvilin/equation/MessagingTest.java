/*
 * Exercises two registered accounts, a and b, that message each other through a StandInServer:
 * ranges and quotes, attachments, read receipts, reactions, edits, duplicate envelopes, expiring
 * messages, canvas updates and a refused reaction. register() pairs them once by sending hello
 * from a to b, which also gives each side the other's recipient key. Events arrive on other
 * threads, so received and await poll until a deadline. envelope and deliver bypass the server by
 * encrypting with a's session store and handing the result straight to b's bridge.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

/** Two accounts on the stand-in server talk to each other (one pair for the whole class: registering is slow). */
class MessagingTest {

    /**
     * A callback's method name and its first argument, or null for a callback with no arguments.
     */
    record Event(String name, Object arg) {}

    @TempDir
    static Path dir;
    static standin.StandInServer server;
    static EquationManager a, b;
    static List<Event> aGot, bGot;
    /**
     * bOnA is b as seen in a's store, and aOnB is a as seen in b's store. Each is valid only in
     * its own manager.
     */
    static RecipientKey bOnA, aOnB;
    static MessageRecord hello; // b's copy of a's first message

    /**
     * Unlike EquationManagerTest.listen, this keeps the first argument, so tests can inspect the
     * delivered MessageRecord.
     */
    static List<Event> listen(EquationManager em) {
        List<Event> events = new CopyOnWriteArrayList<>();
        em.setMessageListener((MessagingClient) Proxy.newProxyInstance(MessagingClient.class.getClassLoader(),
                new Class<?>[]{MessagingClient.class}, (p, m, args) -> events.add(new Event(m.getName(), args == null ? null : args[0]))));
        return events;
    }

    static <T> T await(Supplier<T> s) throws InterruptedException {
        // Polls every 200 ms for up to two minutes. A result counts once it is neither null nor
        // Boolean.FALSE, so both lookups and boolean conditions fit. On timeout, fail throws, so
        // nothing is returned.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            T t = s.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        return fail("timed out");
    }

    static MessageRecord received(List<Event> events, String body) throws InterruptedException {
        // Waits for the first gotMessageRecord event whose body matches exactly; events with other
        // bodies are skipped.
        return await(() -> events.stream().filter(e -> e.name().equals("gotMessageRecord")).map(e -> (MessageRecord) e.arg())
                .filter(m -> m.body().equals(body)).findFirst().orElse(null));
    }

    static MessageRecord stored(EquationManager em, RecipientKey channel, String body) {
        // Reads the store without waiting and returns null when no stored message with that
        // recipient has this body. body is the receiver of equals, so rows with a null body are
        // skipped.
        return em.getMessagesForRecipientKey(channel).stream().filter(m -> body.equals(m.body())).findFirst().orElse(null);
    }

    @BeforeAll
    static void register() throws Exception {
        server = TestSupport.server();
        a = TestSupport.register(server, dir.resolve("a"), "+15550101");
        b = TestSupport.register(server, dir.resolve("b"), "+15550102");
        aGot = listen(a);
        bGot = listen(b);
        a.startListening();
        b.startListening();
        // getUserForServiceId creates b in a's store on first use.
        bOnA = a.getSqliteStorageBean().getUserData().getUserForServiceId(b.getSelf().aci()).recipientKey();
        a.sendMessage(bOnA, new Message("hello"), 0, null);
        hello = received(bGot, "hello");
        // a's key in b's store is taken from the sender of the received message rather than looked
        // up.
        aOnB = hello.sender().recipient().key();
        // Setup finishes only after a has its receipt and has stored hello as SENT, so every test
        // starts from an acknowledged hello.
        await(() -> aGot.stream().anyMatch(e -> e.name().equals("gotReceiptMessage")));
        assertEquals(ReceiptType.SENT, stored(a, bOnA, "hello").receiptType());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void bodyRangeAndQuoteArrive() throws Exception {
        // Bold over positions 0 to 2 of the body, that is the "re" in "re: hi".
        List<BodyRange> bold = List.of(BodyRange.fromStyle(BodyRange.Style.BOLD, 0, 2));
        // The quote names a's own copy of hello. b must map it to b's copy, which is why the check
        // below compares with hello.key().
        a.sendMessage(bOnA, new Message("re: hi").bodyRanges(bold).quotedMessageKey(stored(a, bOnA, "hello").key()), 0, null);
        MessageRecord got = received(bGot, "re: hi");
        assertEquals(bold, b.getMessagesForRecipientKey(aOnB, Long.MAX_VALUE, 50).stream()
                .filter(m -> m.key().equals(got.key())).findFirst().orElseThrow().bodyRanges());
        assertEquals(hello.key(), b.getQuoteByMessageKey(got.key()).quotedMessageKey());
        assertEquals("hello", b.getQuoteByMessageKey(got.key()).text());
    }

    @Test
    void attachmentArrivesAndDownloads() throws Exception {
        // This time b sends to a. The pointer must keep the file's original name.
        Path file = Files.write(dir.resolve("note.txt"), "some attached bytes".getBytes());
        b.sendMessage(aOnB, new Message("with file").quotedMessageKey(hello.key()), 0, List.of(new Attachment(file, "text/plain")));
        MessageRecord got = received(aGot, "with file");
        AttachmentRecord att = a.getAttachmentsByMessageKey(got.key()).get(0);
        assertEquals("note.txt", att.pointer().getFileName());
        // The download future must complete within 60 seconds, and its bytes must equal the file
        // that was sent.
        assertArrayEquals(Files.readAllBytes(file), a.getAttachmentInputStream(att.key()).get(60, TimeUnit.SECONDS).readAllBytes());
    }

    @Test
    void readReceiptReachesSender() throws Exception {
        a.sendMessage(bOnA, new Message("read me"), 0, null);
        MessageRecord got = received(bGot, "read me");
        // Marking b's channel read up to got's sent time raises gotReadUpdate on b at once. a's
        // READ state arrives later and is polled for.
        b.clientRead(got.channelKey(), got.dateSent());
        assertTrue(bGot.stream().anyMatch(e -> e.name().equals("gotReadUpdate")));
        await(() -> stored(a, bOnA, "read me").receiptType() == ReceiptType.READ);
        assertEquals(ReceiptType.READ, a.getReceiptsByMessageKey(stored(a, bOnA, "read me").key()).get(0).type());
    }

    @Test
    void reactionArrives() throws Exception {
        // b reacts to its own copy of hello. On a, the reaction must attach to a's copy and name
        // b, seen as bOnA, as its author.
        b.sendReaction("\uD83D\uDC4D", hello.key(), false);
        assertTrue(bGot.stream().anyMatch(e -> e.name().equals("gotReaction")));
        var reaction = await(() -> a.getReactionsByMessageKey(stored(a, bOnA, "hello").key()).stream().findFirst().orElse(null));
        assertEquals("\uD83D\uDC4D", reaction.emoji());
        assertEquals(bOnA, reaction.author());
    }

    /** Encrypts content from a to b as the server would deliver it. */
    static SignalServiceEnvelope envelope(Content content) throws Exception {
        // The destination is b's ACI, device 1, and the session comes from a's store.
        String to = b.getSelf().aci().toServiceIdString();
        CiphertextMessage m;
        // Holding the store's monitor keeps this encryption from interleaving with other code that
        // synchronizes on the same store.
        synchronized (a.getWaveStore()) {
            m = new SessionCipher(a.getWaveStore(), new SignalProtocolAddress(to, 1)).encrypt(content.toByteArray());
        }
        long now = System.currentTimeMillis();
        // A PREKEY_TYPE ciphertext is wrapped as PREKEY_BUNDLE and any other as CIPHERTEXT. Source
        // device 1 and the current time complete the envelope.
        return new SignalServiceEnvelope(Envelope.newBuilder().setType(m.getType() == CiphertextMessage.PREKEY_TYPE
                ? Envelope.Type.PREKEY_BUNDLE : Envelope.Type.CIPHERTEXT).setSourceServiceId(a.getSelf().aci().toServiceIdString())
                .setSourceDevice(1).setDestinationServiceId(to).setTimestamp(now).setContent(ByteString.copyFrom(m.serialize())).build(), now);
    }

    static void deliver(SignalServiceEnvelope e) throws Exception {
        // Decrypts on b and passes the plaintext and the raw envelope to b's bridge, which is the
        // same processing a received envelope gets.
        b.getSignalBridge().processIncomingMessage(b.decrypt(e), e.getEnvelope());
    }

    @Test
    void editLinksToTheOriginal() throws Exception {
        // The edit names its target only by hello's sent time. b must find the original from that
        // timestamp alone and link it.
        deliver(envelope(Content.newBuilder().setEditMessage(EditMessage.newBuilder().setTargetSentTimestamp(hello.dateSent())
                .setDataMessage(DataMessage.newBuilder().setBody("hello!").setTimestamp(System.currentTimeMillis()))).build()));
        MessageRecord got = received(bGot, "hello!");
        assertEquals(hello.key(), got.originalMessageKey());
    }

    @Test
    void duplicateEnvelopeIsStoredOnce() throws Exception {
        SignalServiceEnvelope e = envelope(Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("once")
                .setTimestamp(System.currentTimeMillis())).build());
        deliver(e);
        // A second decrypt of the same envelope gives null.
        assertNull(b.decrypt(e));
        // The second delivery passes that null content with the envelope, and it must add no row,
        // leaving exactly one "once".
        deliver(e);
        assertEquals(1, b.getMessagesForRecipientKey(aOnB).stream().filter(m -> m.body().equals("once")).count());
    }

    @Test
    void expiredMessagesAreDeleted() throws Exception {
        // Sets a's timer for b to 1 directly in SQL so the next send carries it. The finally block
        // restores 0 even if sending fails, so later tests send without a timer.
        a.getSqliteStorageBean().db().update("UPDATE recipient SET expire_messages = 1 WHERE id = ?", bOnA.id());
        try {
            a.sendMessage(bOnA, new Message("vanishing"), 0, null);
        } finally {
            a.getSqliteStorageBean().db().update("UPDATE recipient SET expire_messages = 0 WHERE id = ?", bOnA.id());
        }
        MessageRecord got = received(bGot, "vanishing");
        // b sees the timer value of 1 that a sent.
        assertEquals(1, got.expiresIn());
        assertNotNull(stored(b, aOnB, "vanishing"));
        // Reading starts the countdown on b. The deleted event and then the missing rows on both
        // sides show the expiry ran.
        b.clientRead(got.channelKey(), got.dateSent());
        await(() -> bGot.stream().anyMatch(e -> e.name().equals("deletedMessage") && ((MessageRecord) e.arg()).key().equals(got.key())));
        assertNull(stored(b, aOnB, "vanishing"));
        await(() -> stored(a, bOnA, "vanishing") == null);
    }

    @Test
    void canvasUpdateArrives() throws Exception {
        // A canvas given only a channel and a body is stored on a at once and must then arrive in
        // b's channel with a.
        a.updateCanvas(new CanvasDbRecord(null, a.getChannelByRecipientKey(bOnA).key(), null, null, "the plan", List.of(), 0));
        assertEquals("the plan", a.getCanvasListByChannel(a.getChannelByRecipientKey(bOnA).key()).get(0).body());
        await(() -> bGot.stream().anyMatch(e -> e.name().equals("gotCanvasUpdate")));
        assertEquals("the plan", b.getCanvasListByChannel(b.getChannelByRecipientKey(aOnB).key()).get(0).body());
    }

    @Test
    void reactionToUnknownMessageIsRefused() {
        // Timestamp 1 matches no stored message, so b must refuse this reaction from a.
        DataMessage.Reaction r = DataMessage.Reaction.newBuilder().setEmoji("x").setTargetSentTimestamp(1)
                .setTargetAuthorAci(a.getSelf().aci().toServiceIdString()).build();
        assertThrows(IllegalArgumentException.class, () -> b.processIncomingReaction(r, aOnB, 2));
    }
}
