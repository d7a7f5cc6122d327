package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;

/**
 * Authentication of the user on the server by phone and password.
 */
public interface IServerAuthenticator {

    /**
     * Registers the user and returns the token of the given type, or null.
     */
    String signUp(String phone, String password, String authTokenType);

    /**
     * Requests a token by phone and password; null when the server rejects them.
     */
    TokenModel signIn(Context context, String phone, String password);
}
