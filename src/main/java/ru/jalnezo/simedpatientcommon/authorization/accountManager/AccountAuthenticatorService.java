/*
 * Gives the system the binder of one AccountAuthenticator per service instance: onCreate builds it
 * with this service as its context, and every onBind returns that same authenticator's binder.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system (action android.accounts.AccountAuthenticator) for the account type
 * R.string.account_type; hands out the AccountAuthenticator.
 */
public class AccountAuthenticatorService extends Service {

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
