/*
 * Signs in by phone and password through TokenHTTPLoader.login and returns only the parsed token
 * from its response.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

/**
 * Класс, выполняющий аутентификацию на сервере по номеру телефона и паролю
 */
public class ServerAuthenticator implements IServerAuthenticator {

    @Override
    public String signUp(String phone, String password, String authTokenType) {

        return null;
    }

    @Override
    public TokenModel signIn(Context context, String phone, String password) {
        ResponseModel responseModel = TokenHTTPLoader.login(context, phone, password);
        // data is set only after a 200 response parsed into a TokenModel, so any failure yields
        // null and the error details are dropped.
        return (TokenModel) responseModel.data;
    }
}
