/*
 * Imports a Signal backup archive into local SQLite storage as plain text messages. importBackup
 * opens the decrypted archive through SignalBridge, skips the header, then reads length-delimited
 * frames one at a time. As it reads, it fills two maps: backup recipient ids to local users, and
 * backup chat ids to recipient keys. Both maps fill in stream order, so a chat is kept only if its
 * recipient frame came first, and a chat item only if its chat frame came first. setUpdates must
 * be called before importBackup, because progress goes to that consumer without a null check.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.signal.SignalBridge;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.internal.backup.BackupProtos.BackupInfo;
import org.whispersystems.signalservice.internal.backup.BackupProtos.ChatItem;
import org.whispersystems.signalservice.internal.backup.BackupProtos.Frame;
import org.whispersystems.signalservice.internal.backup.BackupProtos.Recipient;

public class BackupImporter {
    private final SqliteStorageBean sqliteStorageBean;
    /**
     * Passed with the archive path and ACI to SignalBridge to open the decrypted backup stream.
     */
    private final byte[] ephemeralKey;
    private final ServiceId.Aci aci;
    private MessagingClient messagingClient;
    private EquationManager equationManager;
    private Consumer<String> updates;

    public BackupImporter(SqliteStorageBean sqliteStorageBean, byte[] ephemeralKey, ServiceId.Aci aci) {
        this.sqliteStorageBean = sqliteStorageBean;
        this.ephemeralKey = ephemeralKey;
        this.aci = aci;
    }

    public void setMessageClient(MessagingClient messagingClient) {
        this.messagingClient = messagingClient;
    }

    public void setEquation(EquationManager equationManager) {
        this.equationManager = equationManager;
    }

    public void setUpdates(Consumer<String> updates) {
        this.updates = updates;
    }

    public void importBackup(Path archive) throws IOException {
        // Only self and contacts that carry an ACI are entered, so other recipients are absent and
        // later lookups for them return null.
        Map<Long, UserDbRecord> users = new HashMap<>();
        Map<Long, RecipientKey> chats = new HashMap<>();
        UserData userData = sqliteStorageBean.getUserData();
        UserDbRecord self = userData.getUserForServiceId(aci);
        int count = 0;
        try (InputStream in = SignalBridge.getBackupInputStream(archive, ephemeralKey, aci)) {
            // The leading BackupInfo header is read only to move the stream past it; its content
            // is not used.
            BackupInfo.parseDelimitedFrom(in);
            // parseDelimitedFrom returns null at a clean end of stream, which ends the loop.
            for (Frame frame; (frame = Frame.parseDelimitedFrom(in)) != null; ) {
                switch (frame.getItemCase()) {
                    // The account frame carries this user's profile key, which is stored against
                    // the local self record.
                    case ACCOUNT -> userData.setProfileKey(self.key(), new ProfileKey(frame.getAccount().getProfileKey().toByteArray()));
                    case RECIPIENT -> {
                        Recipient r = frame.getRecipient();
                        if (r.hasSelf()) {
                            users.put(r.getId(), self);
                        } else if (r.getContact().hasAci()) {
                            users.put(r.getId(), userData.getUserForServiceId(ServiceId.Aci.parseFromBinary(r.getContact().getAci().toByteArray())));
                        }
                    }
                    case CHAT -> {
                        // A chat whose recipient was not mapped, such as a group or a contact
                        // without an ACI, is skipped here, and so are all of its items.
                        UserDbRecord user = users.get(frame.getChat().getRecipientId());
                        if (user != null) {
                            chats.put(frame.getChat().getId(), user.recipientKey());
                        }
                    }
                    case CHATITEM -> {
                        ChatItem item = frame.getChatItem();
                        RecipientKey chat = chats.get(item.getChatId());
                        // Only standard messages in a known chat are imported. Just the text body
                        // is stored, with the send date as its timestamp, so other item kinds and
                        // non-text parts are dropped.
                        if (chat != null && item.hasStandardMessage()) {
                            InsertMessageRequest request = new InsertMessageRequest();
                            request.setContent(item.getStandardMessage().getText().getBody());
                            request.setSenderKey(users.get(item.getAuthorId()).key());
                            request.setReceiverKey(chat);
                            request.setTimestamp(item.getDateSent());
                            sqliteStorageBean.getMessageData().insertMessage(request);
                        }
                    }
                    default -> { }
                }
                // Counts every frame read, not only imported messages; for example, after the
                // 300th frame of any kind the consumer receives "Imported 300 items".
                if (++count % 100 == 0) {
                    updates.accept("Imported " + count + " items");
                }
            }
        } catch (GeneralSecurityException | InvalidInputException | ServiceId.InvalidServiceIdException e) {
            // Decryption, zkgroup and service-id parse failures are wrapped, so callers handle a
            // single IOException type.
            throw new IOException(e);
        }
        // Final report, so a total that is not a multiple of 100, such as 257, is still announced.
        updates.accept("Imported " + count + " items");
    }
}
