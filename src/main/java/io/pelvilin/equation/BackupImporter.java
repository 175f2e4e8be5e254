package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.message.MessagingClient;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;
import org.signal.libsignal.protocol.ServiceId;

/** Imports a transfer archive (a backup encrypted with the ephemeral backup key) into the store. */
public class BackupImporter {

    private final SqliteStorageBean sqliteStorageBean;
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
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
