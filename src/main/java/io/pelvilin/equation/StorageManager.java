package io.pelvilin.equation;

import io.pelvilin.equation.model.Account;
import java.io.IOException;
import org.signal.libsignal.protocol.InvalidKeyException;

/** Writes our account record to the storage service. */
public class StorageManager {

    private final EquationManager equationManager;

    public StorageManager(EquationManager equationManager) {
        this.equationManager = equationManager;
    }

    public void updateStorageAccount(Account account) throws IOException, InvalidKeyException {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
