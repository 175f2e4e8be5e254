package io.pelvilin.equation.registration;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.model.RegistrationResponse;

/** Registers a phone number as a new primary account: request a code, then submit it. */
public class AccountRegistration {

    private final EquationManager equationManager;
    private final SqliteStorageBean sqliteStorageBean;

    public AccountRegistration(EquationManager equationManager, SqliteStorageBean sqliteStorageBean) {
        this.equationManager = equationManager;
        this.sqliteStorageBean = sqliteStorageBean;
    }

    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public RegistrationResponse submitCode(String code) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
