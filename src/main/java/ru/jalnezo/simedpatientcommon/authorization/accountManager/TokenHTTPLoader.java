/*
 * Makes two blocking HTTP calls to the server address from DataPathDefault. The first is a
 * form-encoded POST to "token" that trades a login and password for a TokenModel. The second is a
 * GET to "api/values" that tests a bearer token. login catches failures during the request and
 * returns a ResponseModel whose fields describe the outcome, while checkToken answers only through
 * the observer. Both do network I/O on the calling thread, so they must not run on the main
 * thread.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

/**
 * Класс Http запросов токенов
 */
public class TokenHTTPLoader {
    private static final String TAG = "TokenHTTPLoader";
    private static final String tokenApi = "token";
    private static final String tokenCheckerApi = "api/values";

    static public ResponseModel<TokenModel> login(Context context, String login, String password) {
        // The endpoint name is appended directly, so the configured server URL must end with the
        // path separator.
        String formPath =  DataPathDefault.getServerUrl(context);
        String host = HttpHelper.getHostFromURL(formPath + tokenApi);
        // If the request fails before a status arrives, statusCode is never set and keeps its
        // default.
        ResponseModel<TokenModel> resp = new ResponseModel<>();
        String data = "";
        String msg = "";
        Exception exception = null;
        HttpURLConnection connection;
        // A non-empty prefix is joined to the username with "@": login "abc" with prefix "x" sends
        // username=abc@x, while an empty prefix sends the login unchanged.
        String prefix = new TokenPhonePrefixPreferences(context).getPhonePrefix();
        String params = "grant_type=password" +
                "&username=" + login
                + (prefix.equals("") == false ? "@" + prefix : "") +
                "&password=" + password;

        try {
            URL url = new URL(formPath + tokenApi);

            connection = (HttpURLConnection) url.openConnection(); // Тогда открываем соединение
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Length", "" +
                    Integer.toString(params.getBytes().length));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", "SiMedPatient");
            connection.setRequestProperty("Host", host);
            connection.getConnectTimeout();
            connection.getOutputStream().write(params.getBytes("UTF-8"));

            connection.connect();

            // getResponseCode sends the request and blocks until the status line arrives.
            int statusCode = connection.getResponseCode();
            resp.statusCode = statusCode;
            String statusMessage = "";
            InputStream is;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Only exactly 200 counts as success. Any other code, other 2xx included, reads the
            // error stream and builds an Exception from the code and reason phrase, for example
            // "400 Bad Request".
            if(statusCode==200){
                is = connection.getInputStream();
                byte[] byteBuffer = new byte[8192];
                int byteRead;
                while ((byteRead = is.read(byteBuffer)) != -1) {
                    baos.write(byteBuffer, 0, byteRead);
                }
                byte[] byteData = baos.toByteArray();
                data = new String(byteData, "UTF-8");

            }else{
                statusMessage = connection.getResponseMessage();
                // получаем поток данных (ответ)
                is = connection.getErrorStream();
                baos = new ByteArrayOutputStream();
                byte[] byteBuffer = new byte[8192];
                int byteRead;
                while ((byteRead = is.read(byteBuffer)) != -1) {
                    baos.write(byteBuffer, 0, byteRead);
                }
                byte[] byteData = baos.toByteArray();
                data = new String(byteData, "UTF-8");

                SLogger.e(TAG, data);
                // getResponseMessage can return null; this keeps "null" out of the exception
                // message.
                if (statusMessage == null) statusMessage = "";

                String message = "Ошибка выполнения запроса: " + statusCode + " " + statusMessage;
                exception = new Exception (message);
            }

            // The body is parsed only on 200, so resp.data is non-null only for a successful
            // sign-in.
            if(statusCode==200) {
                // разбираем токен из JSON
                JsonHelper<TokenModel> jsonHelper = new JsonHelper<>();
                TokenModel token = jsonHelper.ImportFromJSON(data, TokenModel.class);

                resp.data = token;
            }
        } catch (MalformedURLException e) {
            msg = "MalformedURLException";
            exception = e;
            data= "MalformedURLException:" + e.getMessage();
        } catch (IOException e) {
            msg = "IOException";
            exception = e;
            data = "IOException:" + e.getMessage();

        } catch (Exception e) {
            msg = "Exception";
            exception = e;
            data= "Exception:" + e.getMessage();
        }

        // Set on every path: dataString holds the body on success or error, or else the exception
        // description.
        resp.dataString = data;
        resp.exception = exception;
        resp.message = msg;
        SLogger.i("HTTP", "======================POST Запрос============================");
        // пароль и полученный токен в лог не пишем
        SLogger.i("HTTP", params.replace("&password=" + password, "&password=***"));
        // Error bodies and exception texts are logged in full. The password is masked only by
        // literal replacement of its exact text in params.
        SLogger.i("HTTP", "URL: " + formPath + tokenApi + " | " + resp.statusCode + " | " + (resp.data != null ? "***" : data));
        return resp;
    }

    // Проверка текущего токена на актуальность
    public static void checkToken(Context context, String token, final AccountUtils.ITokenCheckerObserver observer) {
        String result = "";
        String formPath =  DataPathDefault.getServerUrl(context);
        String host = HttpHelper.getHostFromURL(formPath + tokenCheckerApi);
        HttpURLConnection connection = null;
        // Records whether the observer has been answered, so the final call fires only when
        // neither 200 nor 401 was seen.
        boolean notified = false;

        try {
            URL url = new URL(formPath + tokenCheckerApi);

            connection = (HttpURLConnection) url.openConnection(); // Тогда открываем соединение
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "SiMedPatient");
            connection.setRequestProperty("Host", host);
            // The GET is made only to see whether the server accepts this bearer token, and the
            // response body is never read.
            connection.setRequestProperty("Authorization", "Bearer " + token);

            connection.connect();

            int statusCode = connection.getResponseCode();
            result = "" + statusCode;
            // Only 200 and 401 answer the observer here; any other code just becomes the logged
            // result.
            if (statusCode==200) {
                observer.onCheckResult(true);
                notified = true;
            }
            else if (statusCode==401) {
                result = "token is obsolete";
                observer.onCheckResult(false);
                notified = true;
            }
        } catch (MalformedURLException e) {
            result = "MalformedURLException:" + e.getMessage();
        } catch (IOException e) {
            result = "IOException:" + e.getMessage();
        } catch (Exception e) {
            result = "Exception:" + e.getMessage();
        }

        SLogger.w(TAG, "Result of token verification: " + result);
        // если сервер не дал ответа 200 или 401, результат проверки положительный
        if (!notified) observer.onCheckResult(true);
    }
}
