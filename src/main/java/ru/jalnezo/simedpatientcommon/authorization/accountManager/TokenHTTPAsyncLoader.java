/*
 * Runs a phone-and-password sign-in off the main thread and reports each AsyncTask stage to an
 * optional listener, which may be null. The request itself goes through
 * ServerAuthenticator.signIn, so when sign-in fails the listener's onPostExecute receives a null
 * token.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;

/**
 * Асинхронный загрузчик токена с сервера по телефону и паролю
 */

public class TokenHTTPAsyncLoader extends AsyncTask<Void, Void, TokenModel> {
    private static final String TAG = "TokenHTTPAsyncLoader";

    private final String phone;
    private final String password;

    private OnAsynchronousProcessingChangesListener listener;
    private Context mContext;

    /**
     * The login argument is stored as the phone sent to the server.
     */
    public TokenHTTPAsyncLoader(Context mContext, OnAsynchronousProcessingChangesListener onAsynchronousProcessingChangesListener, String login, String password){
        this.phone = login;
        this.password = password;
        this.mContext = mContext;
        this.listener = onAsynchronousProcessingChangesListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(listener!= null) listener.onPreExecute();
    }

    @Override
    protected TokenModel doInBackground(Void... voids) {
        // Unlike the other listener calls, this one runs on the worker thread, just before the
        // blocking request.
        if(listener!= null) listener.doInBackground();
        ServerAuthenticator authenticator = new ServerAuthenticator();
        TokenModel tokenModel = authenticator.signIn(mContext, phone, password);

        return tokenModel;
    }

    @Override
    protected void onPostExecute(TokenModel tokenModel) {
        super.onPostExecute(tokenModel);
        if(listener!= null) listener.onPostExecute(tokenModel);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(listener!= null) listener.onCancelled();
    }

    @Override
    protected void onCancelled(TokenModel tokenModel) {
        // The token is not forwarded; both cancel variants give the listener the same
        // argument-free callback.
        super.onCancelled(tokenModel);
        if(listener!= null) listener.onCancelled();
    }
}
