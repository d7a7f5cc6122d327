/*
 * Keeps the patient's login in the Android AccountManager and mirrors the current token into
 * LiveData and AuthPreferences. The single instance from getInstance holds the latest context.
 * createAccount stores a token directly, while refresuToken asks AccountManager for a token.
 * GetAuthTokenCallback then either launches the login intent AccountManager returns or checks the
 * token on a background thread, and the result decides whether the token is saved or invalidated
 * and requested once more. isUpdate is posted true when a callback starts and false after a
 * failure or once the check result is handled.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

public class AccountUtils {
    private static final String ACCOUNT_TYPE = "ru.jalnezo";
    private static final String TAG = "AccountUtils";
    public static final String AUTH_TOKEN_TYPE = "ru.jalnezo.patient";

    private Activity mActivity;
    private AccountManager mAccountManager;
    private Context mContext;

    private static AccountUtils instance;

    private MutableLiveData<TokenModel> token;

    private MutableLiveData<Boolean> isUpdate = new MutableLiveData<>();

    public static IServerAuthenticator mServerAuthenticator = new ServerAuthenticator();

    /**
     * Забираем аккаунт по имени аккаунта
     *
     * @param context     контекст, для которого мы получаем аккаунт
     * @param accountName имя аккаунта
     */
    public static Account getAccount(final Context context, final String accountName) {
        // Matches by the account type from resources and by name ignoring case; returns null when
        // no account of that type has the name.
        final String accountType = context.getString(R.string.account_type);
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(accountType);

        for (final Account account : accounts) {
            if (account.name.equalsIgnoreCase(accountName)) {
                return account;
            }
        }
        return null;
    }

    private AccountUtils() {
    }

    /**
     * The instance is created on the first call; later calls swap in the passed context whenever
     * it differs, so mContext is the one from the most recent caller.
     */
    public static synchronized AccountUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AccountUtils(context);
        } else {
            if (instance.mContext != context) {
                instance.mContext = context;
            }
        }

        return instance;
    }

    private AccountUtils(Context context) {
        mContext = context;
    }


    /**
     * IsUpdate and getIsUpdate return the same object; the first exposes it as mutable so the
     * callback can post to it.
     */
    public MutableLiveData<Boolean> IsUpdate() {
        if (isUpdate == null) {
            isUpdate = new MutableLiveData<>();
        }
        return isUpdate;
    }
    public LiveData<Boolean> getIsUpdate() {
        if (isUpdate == null) {
            isUpdate = new MutableLiveData<>();
        }
        return isUpdate;
    }

    public LiveData<TokenModel> getTokenModel() {
        if (token==null){
            token=new MutableLiveData<>();
        }
        return token;
    }
    /**
     * tokenModel must be non-null because its fields are read for the preferences; postValue
     * reaches observers asynchronously on the main thread, while the name and token go to
     * AuthPreferences right away.
     */
    public void setTokenModel(TokenModel tokenModel) {
        if (token==null){
            token=new MutableLiveData<>();
        }
        token.postValue(tokenModel);

        AuthPreferences preferences = new AuthPreferences(mContext);
        preferences.setUsername(tokenModel.userName);
        preferences.setAuthToken(tokenModel.access_token);
    }


    /**
     * Needs a context from getInstance; adds the account with its password, stores the token under
     * AUTH_TOKEN_TYPE, then publishes the same name and token through setTokenModel.
     */
    public void createAccount(String name, String password, String token) {
        if (mContext == null)
            throw new RuntimeException("TokenManager не содержит контекст");

        Account _account = new Account(name, mContext.getString(R.string.account_type));
        AccountManager manager = AccountManager.get(mContext);

        manager.addAccountExplicitly(_account, password, null);
        manager.setAuthToken(_account, AUTH_TOKEN_TYPE, token);

        TokenModel tokenModel = new TokenModel();
        tokenModel.access_token = token;
        tokenModel.userName = name;

        setTokenModel(tokenModel);
    }

    /**
     * Keeps the activity so the callback can launch the login screen or run the token check
     * through it; the lookup is asynchronous and its result arrives in GetAuthTokenCallback.run.
     */
    public void refresuToken(final Activity activity) {

        mActivity = activity;
        mAccountManager = AccountManager.get(mContext);

        mAccountManager.getAuthTokenByFeatures(mContext.getString(R.string.account_type), AUTH_TOKEN_TYPE, null, mActivity,
                null, null, new GetAuthTokenCallback(), null);
    }

    /**
     * Handles one getAuthTokenByFeatures result. Its fields keep the token, account name and
     * bundle from run so the later asynchronous check can use them. verificationCompleted marks
     * the second attempt made after a rejected token, which stops further retries.
     */
    private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {



        String authToken;
        String accountName;
        Bundle bundle;
        boolean verificationCompleted = false;

        public GetAuthTokenCallback() {
        }
        public GetAuthTokenCallback(boolean verificationCompleted) {
            this.verificationCompleted=verificationCompleted;
        }


        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                IsUpdate().postValue(true);
                 bundle = result.getResult();
                // A KEY_INTENT in the result means AccountManager needs user interaction before it
                // can produce a token, so the returned login activity is started instead of
                // checking anything.
                Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (intent != null) {
                    // если пользователь не авторизован в учетной записи перейдем на страницу входа
                    mActivity.startActivityForResult(intent, 1);
                } else { // validate token
                    authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);

                    checkToken(authToken);
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
                IsUpdate().postValue(false);

            } catch (Exception e) {
                e.printStackTrace();
                IsUpdate().postValue(false);
            }
        }


        // validate token against the server in a background thread
        public void checkToken(final String token) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    TokenHTTPLoader.checkToken(mActivity, token, observer);
                }
            };
            new Thread(runnable).start();

        }



        /**
         * A true result replaces the stored TokenModel and, if the device lacks the account, adds
         * it with the bundle's password and the token. A false result invalidates the token and,
         * on the first attempt, asks AccountManager again with verificationCompleted set; on that
         * retry it stores the name and token the same way as on success. Either way isUpdate ends
         * at false, also when an exception is caught.
         */
        ITokenCheckerObserver observer = new ITokenCheckerObserver() {
            @Override
            public void onCheckResult(boolean result) {
                try {

                    if (result) {
                        //remove old token
                        TokenModel.remove(mActivity.getBaseContext());
                        //save new Token
                        TokenModel tokenModel = new TokenModel();
                        tokenModel.userName=accountName;
                        tokenModel.access_token=authToken;

                        setTokenModel(tokenModel );

                        Account account = getAccount(mContext, accountName);

                        if (account == null) {
                            // Creating the account on the device and setting the auth token we got
                            // (Not setting the auth token will cause another call to the server to authenticate the user)

                                account = new Account(accountName, AccountUtils.this.mActivity.getResources().getString(R.string.account_type));
                                mAccountManager.addAccountExplicitly(account, bundle.getString(AccountManager.KEY_PASSWORD), null);
                                mAccountManager.setAuthToken(account, AUTH_TOKEN_TYPE, authToken);

                        }
                    } else {
                        // Invalidating first drops the cached token, so the repeated request below
                        // has to go back to the authenticator instead of returning the same cached
                        // value.
                        mAccountManager.invalidateAuthToken(AccountUtils.this.mActivity.getResources().getString(R.string.account_type), authToken);

                        if (!verificationCompleted){
                            mAccountManager.getAuthTokenByFeatures(mActivity.getResources().getString(R.string.account_type),
                                    AUTH_TOKEN_TYPE, null, mActivity, null, null,new GetAuthTokenCallback(true), null);
                        }  else {

                            //save new Token
                            TokenModel tokenModel = new TokenModel();
                            tokenModel.userName=accountName;
                            tokenModel.access_token=authToken;
                            setTokenModel(tokenModel );

                            Account  account = getAccount(mContext, accountName);

                            if (account == null) {
                                // Creating the account on the device and setting the auth token we got
                                // (Not setting the auth token will cause another call to the server to authenticate the user)
                                account = new Account(accountName, mContext.getString(R.string.account_type));
                                mAccountManager.addAccountExplicitly(account, bundle.getString(AccountManager.KEY_PASSWORD), null);
                                mAccountManager.setAuthToken(account, AUTH_TOKEN_TYPE, authToken);
                            }

                        }

                        Log.e(TAG, "НУЖНО ОБНОВИТЬ ТОКЕН");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                IsUpdate().postValue(false);
            }
        };

    }


    /**
     * Stops AuthorizationCheckerService, wipes application data and starts MainIntentAndListener,
     * in that order; an exception at any step is logged and the remaining steps are skipped.
     */
    public void removeUserAccount(String username) {
        try {
            // Останавливаем службу проверки авторизации, чтобы она не запускалась в фоновом режиме
            ServiceHelper.StopService(mContext, AuthorizationCheckerService.class);

            // Удаляем данные из базы
            ApplicationDataManager.getInstance(mContext).remove();
            Intent authorizationIntent = new Intent(mContext, MainIntentAndListener.class);
            mContext.startActivity(authorizationIntent);

        } catch (Exception e) {
            Log.e(TAG, "Ошибка удаления пользователя из менеджера аккаунтов. " + e.getMessage());
        }
    }

    /**
     * Callback passed to TokenHTTPLoader.checkToken to receive the verdict on a token.
     */
    interface ITokenCheckerObserver {
        void onCheckResult(boolean result);
    }

}
