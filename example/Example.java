/*
 * Runs a complete message exchange between two accounts against a locally started server. Each
 * account is registered into its own temporary storage directory, then reopened with a Printer
 * listener. Both accounts start listening before Alice resolves Bob's recipient key from her own
 * storage and sends him one message. A shared latch counts two events, and the exit code reports
 * whether they arrived within the wait.
 */
package example;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import standin.StandInServer;

public class Example {
    public static void main(String[] args) throws Exception {
        // Turning the root logger off silences library logging, so only the println lines appear.
        Logger.getLogger("").setLevel(Level.OFF);
        StandInServer server = new StandInServer();
        server.start();
        // Two countdowns are needed: Bob receiving a message counts one, and so does any receipt
        // seen by either Printer. For example, Bob's message plus one receipt for Alice releases
        // the latch.
        CountDownLatch done = new CountDownLatch(2);
        EquationManager alice = register(server, "+15550001", new Printer("Alice", done)),
                bob = register(server, "+15550002", new Printer("Bob", done));
        alice.startListening();
        bob.startListening();
        // Bob's recipient key is looked up by his ACI in Alice's user data, because sendMessage is
        // called on Alice's manager.
        RecipientKey toBob = alice.getSqliteStorageBean().getUserData().getUserForServiceId(bob.getSelf().aci()).recipientKey();
        alice.sendMessage(toBob, new Message("Hello Bob!"), 0, null);
        // await returns false once five minutes pass; System.exit then ends the JVM with 0 or 1,
        // even if other threads are still running.
        boolean ok = done.await(5, TimeUnit.MINUTES);
        System.out.println(ok ? "Done." : "Timed out.");
        System.exit(ok ? 0 : 1);
    }

    /**
     * Registration and confirmation run on one manager. A second manager is then opened on a fresh
     * SqliteStorageBean over the same root, so it reads the account data just written, and it gets
     * its listener before initialize is called.
     */
    static EquationManager register(StandInServer server, String number, MessagingClient listener) throws Exception {
        Path root = Files.createTempDirectory("equation");
        Map<String, Object> config = Map.of("serverHost", server.url());
        EquationManager registering = new EquationManager(new SqliteStorageBean(root), config);
        registering.registerAccount(number, null, "sms");
        // The confirmation code is read back from the server for this number instead of being
        // typed in.
        registering.confirmRegistrationCode(server.lastCode(number));
        EquationManager answer = new EquationManager(new SqliteStorageBean(root), config);
        answer.setMessageListener(listener);
        answer.initialize();
        System.out.println(number + " registered");
        return answer;
    }

    record Printer(String name, CountDownLatch done) implements MessagingClient {
        @Override
        public void gotMessageRecord(MessageRecord m) {
            System.out.println(name + " got message \"" + m.body() + "\" from " + m.sender().name());
            // Only Bob counts down on messages; any message Alice receives is printed but not
            // counted.
            if (name.equals("Bob")) {
                done.countDown();
            }
        }

        @Override
        public void gotReceiptMessage(RecipientKey sender, RecipientKey receiver, int type, List<Long> timestamps, long timestamp) {
            System.out.println(name + " got receipt of type " + type + " for " + timestamps);
            // Every receipt counts down, whichever Printer receives it.
            done.countDown();
        }
    }
}
