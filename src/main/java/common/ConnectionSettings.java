package common;

import android.accounts.Account;

/** The settings of a client's connection: the account it acts for, or null. */
public final class ConnectionSettings {
    private final Account account;

    public ConnectionSettings(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
