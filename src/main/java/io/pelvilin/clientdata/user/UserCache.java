/*
 * Finds the local account's own user row from the ACI held in the account store. getSelf returns
 * null when no ACI is set. Otherwise it goes through getUserForServiceId, which creates the row if
 * it is missing.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.keyvalue.AccountStore;

public class UserCache {
    private final AccountStore account;
    private final UserData userData;

    public UserCache(AccountStore account, UserData userData) {
        this.account = account;
        this.userData = userData;
    }

    public UserDbRecord getSelf() {
        var aci = account.getAci();
        return aci == null ? null : userData.getUserForServiceId(aci);
    }
}
