package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.concurrent.CompletableFuture;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;

/** Fetches profiles from the service and stores name, profile key and avatar. */
public class ProfileManager {

    private final EquationManager equationManager;
    private final SqliteStorageBean sqliteStorageBean;

    public ProfileManager(EquationManager equationManager, SqliteStorageBean sqliteStorageBean) {
        this.equationManager = equationManager;
        this.sqliteStorageBean = sqliteStorageBean;
    }

    public CompletableFuture<SignalServiceProfile> retrieveAndStoreProfile(ServiceId.Aci aci, byte[] profileKey, RecipientKey recipientKey) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
