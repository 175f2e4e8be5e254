package io.pelvilin.equation.provision;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.IOException;

/** Links this device as a secondary device of an existing account. */
public class ProvisioningManager {

    private final EquationManager equationManager;
    private final SqliteStorageBean sqliteStorageBean;
    private final ProvisioningClient provisioningClient;
    private final NetworkAPI networkAPI;

    public ProvisioningManager(EquationManager equationManager, SqliteStorageBean sqliteStorageBean,
            ProvisioningClient provisioningClient, NetworkAPI networkAPI) {
        this.equationManager = equationManager;
        this.sqliteStorageBean = sqliteStorageBean;
        this.provisioningClient = provisioningClient;
        this.networkAPI = networkAPI;
    }

    public void start() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public Account createAccount(String number, String deviceName, WaveStore aciStore, WaveStore pniStore) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void stop() {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
