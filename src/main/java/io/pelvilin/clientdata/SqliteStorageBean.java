/*
 * Opens the SQLite database under a storage root, applies the bundled schema, and hands out
 * data-access objects that all wrap the same Db. Construction creates the directory if needed,
 * connects to equation.db inside it, and executes schema.sql one statement at a time. Any IO or
 * SQL failure becomes an IllegalStateException naming the root. Each accessor builds a new object
 * on every call and nothing is cached between calls, so all of them reach the one connection and
 * its lock.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.badge.BadgeData;
import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.canvas.CanvasData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.draft.DraftData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.keys.IdentityData;
import io.pelvilin.clientdata.keyvalue.AccountStore;
import io.pelvilin.clientdata.keyvalue.PreferenceStore;
import io.pelvilin.clientdata.keyvalue.StorageStore;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.proxy.ProxyData;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.user.UserCache;
import io.pelvilin.clientdata.user.UserData;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SqliteStorageBean {
    private final Path storageRoot;
    private final Db db;

    public SqliteStorageBean() {
        // Without an explicit root, data lives in .equation under the user's home directory.
        this(Path.of(System.getProperty("user.home"), ".equation"));
    }

    public SqliteStorageBean(Path storageRoot) {
        this.storageRoot = storageRoot;
        // The schema resource is loaded relative to this class's package.
        try (InputStream schema = SqliteStorageBean.class.getResourceAsStream("schema.sql")) {
            Files.createDirectories(storageRoot);
            Connection connection = DriverManager.getConnection("jdbc:sqlite:" + storageRoot.resolve("equation.db"));
            try (Statement st = connection.createStatement()) {
                // Splitting on ';' means no schema statement may contain a semicolon of its own.
                // Blank pieces, such as the text after the last ';', are skipped. The schema runs
                // on every construction, so its statements must succeed against a database whose
                // tables already exist.
                for (String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
            // db is assigned only after the whole schema has run, so a bean that is returned has
            // an initialized database.
            db = new Db(connection);
        } catch (IOException | SQLException ex) {
            throw new IllegalStateException("Can't open the database under " + storageRoot, ex);
        }
    }

    public Path getStorageRoot() { return storageRoot; }
    public Db db() { return db; }
    public AccountStore account() { return new AccountStore(db); }
    public StorageStore storage() { return new StorageStore(db); }
    public PreferenceStore preference() { return new PreferenceStore(db); }
    public BadgeData getBadgeData() { return new BadgeData(); }
    public RecipientData getRecipientData() { return new RecipientData(db); }
    /**
     * UserData and GroupData receive fresh RecipientData and ChannelData built over the same Db,
     * so their nested lookups share its connection and lock.
     */
    public UserData getUserData() { return new UserData(db, getRecipientData(), getChannelData()); }
    public MessageData getMessageData() { return new MessageData(db); }
    public CallData getCallData() { return new CallData(db); }
    public GroupData getGroupData() { return new GroupData(db, getRecipientData(), getChannelData()); }
    public ChannelData getChannelData() { return new ChannelData(db, getRecipientData()); }
    public DraftData getDraftData() { return new DraftData(db); }
    public QuoteData getQuoteData() { return new QuoteData(db); }
    public ReactionData getReactionData() { return new ReactionData(db); }
    public AttachmentData getAttachmentData() { return new AttachmentData(db); }
    public ReceiptData getReceiptData() { return new ReceiptData(db); }
    public IdentityData getIdentityData() { return new IdentityData(db); }
    /**
     * UserCache is built from the account key-value store together with user data.
     */
    public UserCache getUserCache() { return new UserCache(account(), getUserData()); }
    public CanvasData getCanvasData() { return new CanvasData(db); }
    public ProxyData getProxyData() { return new ProxyData(db); }
}
