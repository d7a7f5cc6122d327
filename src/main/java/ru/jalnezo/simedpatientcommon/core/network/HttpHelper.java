/*
 * Makes blocking HTTP POST and GET calls with a bearer token and JSON bodies, and packs the status
 * code, parsed object, raw text and any exception into a ResponseModel. Each send method opens an
 * HttpURLConnection and sets headers. On status 200 it reads the whole body and parses it into
 * responseClass with JsonHelper. On any other status it reads the error stream and records an
 * Exception. LastException and ExceptionTypeString are instance state that each call writes and
 * then copies into the model it returns. Being blocking network calls, these methods must run off
 * Android's main thread.
 */
package ru.jalnezo.simedpatientcommon.core.network;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AuthPreferences;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper;

/**
 * Класс для работы с HTTP запросами в синхронном режиме
 */
public class HttpHelper<TResponse> {
    private final String TAG = "HttpHelper";
    /**
     * Last failure this instance recorded; each send copies it into ResponseModel.exception.
     */
    public Exception LastException;
    /**
     * Names the catch branch that fired ("MalformedURLException", "IOException" or "Exception");
     * each send resets it to empty first.
     */
    public String ExceptionTypeString;
    private Context mContext;

    public ResponseModel<TResponse> SendPost(String UrlPath, Object model, Class<TResponse> responseClass) {
        // Ends as the body on 200, the error body on other statuses, or "Type:message" when an
        // exception was caught.
        String result = "";
        String requestModel = "";
        ExceptionTypeString = "";
        String host = getHostFromURL(UrlPath);
        ResponseModel<TResponse> responseModel = new ResponseModel<TResponse>();
        String authToken = "";

        try {
            JsonHelper<Object> parser = new JsonHelper<Object>();
            // Serialization sits in the outer try, so a failure here skips the network entirely;
            // only transport failures reach the inner catches.
            requestModel = parser.ExportToJSON(model);
            try {
                authToken = getAuthToken();
                URL url = new URL(UrlPath);
                HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                httpcon.setRequestMethod("POST");
                httpcon.setDoOutput(true);
                httpcon.setDoInput(true);
                httpcon.setRequestProperty("Content-Length", "" + Integer.toString(requestModel.getBytes().length));
                httpcon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                httpcon.setRequestProperty("User-Agent", "SiMedPatient");
                httpcon.setRequestProperty("Authorization", "Bearer " + authToken);
                httpcon.setRequestProperty("Host", host);
                httpcon.getConnectTimeout();
                // getOutputStream opens the connection itself, so the later connect() has no
                // further effect.
                OutputStream ostream = httpcon.getOutputStream();
                ostream.write(requestModel.getBytes("UTF-8"));
                httpcon.connect();
                // The status is stored before the body is read, so it survives a failure while
                // reading.
                int responseCode = httpcon.getResponseCode();
                responseModel.statusCode = responseCode;
                ByteArrayOutputStream ous = new ByteArrayOutputStream();
                // Only exactly 200 counts as success; a 201 or 204 takes the else branch and
                // becomes an exception.
                if (responseCode == 200) {
                    InputStream ios = httpcon.getInputStream();
                    // Copies the stream into memory in 8 KB chunks until read returns -1.
                    byte[] buffer = new byte[8192];
                    int r = -1;
                    while ((r = ios.read(buffer)) != -1)
                        ous.write(buffer, 0, r);
                    byte[] myBytes = ous.toByteArray();
                    result = new String(myBytes, "UTF-8");
                    JsonHelper<TResponse> out = new JsonHelper<TResponse>();
                    responseModel.data = out.ImportFromJSON(result, responseClass);
                } else {
                    String responseMessage = httpcon.getResponseMessage();
                    InputStream ios = httpcon.getErrorStream();
                    ous = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int r = -1;
                    while ((r = ios.read(buffer)) != -1)
                        ous.write(buffer, 0, r);
                    byte[] myBytes = ous.toByteArray();
                    String errorBody = new String(myBytes, "UTF-8");
                    Log.e(TAG, errorBody);
                    if (responseMessage != null)
                        result = responseMessage;
                    // Example: a 404 with message "Not Found" gives an exception ending "404 Not
                    // Found"; with no message the text ends "404 ".
                    LastException = new Exception("Ошибка выполнения запроса: " + responseCode + " " + result);
                    // Overwritten after the exception is built, so the exception keeps the status
                    // line and dataString keeps the server's error body.
                    result = errorBody;
                }
            } catch (MalformedURLException e) {
                LastException = e;
                ExceptionTypeString = "MalformedURLException";
                result = "MalformedURLException:" + e.getMessage();
            } catch (IOException e) {
                LastException = e;
                ExceptionTypeString = "IOException";
                result = "IOException:" + e.getMessage();
            } catch (Exception e) {
                LastException = e;
                ExceptionTypeString = "Exception";
                result = "Exception:" + e.getMessage();
            }
        } catch (Exception e) {
            // Ошибка сериализации модели запроса: запрос не отправляется
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        // Copied on every path, including a serialization failure, where result is still empty.
        responseModel.dataString = result;
        responseModel.exception = LastException;
        responseModel.message = ExceptionTypeString;
        SLogger.i("HTTP", "======================POST Запрос============================");
        // Logs the serialized request body next to the URL, status and result below.
        SLogger.i("HTTP", requestModel);
        SLogger.i("HTTP", "URL: " + UrlPath + " | " + responseModel.statusCode + " | " + result);
        return responseModel;
    }

    public ResponseModel<TResponse> SendGet(String UrlPath, Class<TResponse> responseClass) {
        String result = "";
        String host = getHostFromURL(UrlPath);
        ResponseModel<TResponse> responseModel = new ResponseModel<TResponse>();
        ExceptionTypeString = "";

        try {
            URL url = new URL(UrlPath);
            HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
            httpcon.setRequestMethod("GET");
            httpcon.setDoInput(true);
            String authToken = getAuthToken();
            httpcon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            httpcon.setRequestProperty("User-Agent", "SiMedPatient");
            httpcon.setRequestProperty("Host", host);
            httpcon.setRequestProperty("Authorization", "Bearer " + authToken);
            httpcon.getConnectTimeout();
            // With no body to write, connect() is what opens the connection here.
            httpcon.connect();
            int responseCode = httpcon.getResponseCode();
            responseModel.statusCode = responseCode;
            ByteArrayOutputStream ous = new ByteArrayOutputStream();
            if (responseCode == 200) {
                InputStream ios = httpcon.getInputStream();
                byte[] buffer = new byte[8192];
                int r = -1;
                while ((r = ios.read(buffer)) != -1)
                    ous.write(buffer, 0, r);
                byte[] myBytes = ous.toByteArray();
                result = new String(myBytes, "UTF-8");
                JsonHelper<TResponse> out = new JsonHelper<TResponse>();
                responseModel.data = out.ImportFromJSON(result, responseClass);
            } else {
                String responseMessage = httpcon.getResponseMessage();
                InputStream ios = httpcon.getErrorStream();
                ous = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int r = -1;
                while ((r = ios.read(buffer)) != -1)
                    ous.write(buffer, 0, r);
                byte[] myBytes = ous.toByteArray();
                String errorBody = new String(myBytes, "UTF-8");
                Log.e(TAG, errorBody);
                if (responseMessage != null)
                    result = responseMessage;
                LastException = new Exception("Ошибка выполнения запроса: " + responseCode + " " + result);
                result = errorBody;
            }
        } catch (MalformedURLException e) {
            LastException = e;
            ExceptionTypeString = "MalformedURLException";
            result = "MalformedURLException:" + e.getMessage();
        } catch (IOException e) {
            LastException = e;
            ExceptionTypeString = "IOException";
            result = "IOException:" + e.getMessage();
        } catch (Exception e) {
            LastException = e;
            ExceptionTypeString = "Exception";
            result = "Exception:" + e.getMessage();
        }
        responseModel.dataString = result;
        responseModel.exception = LastException;
        responseModel.message = ExceptionTypeString;
        SLogger.i("HTTP", "=======================GET Запрос============================");
        SLogger.i("HTTP", "URL: " + UrlPath + " | " + responseModel.statusCode + " | " + result);
        return responseModel;
    }

    /**
     * With a context set, the token comes from AuthPreferences; without one, it comes from the
     * current value of AccountUtils' token model. If there is no token model, the result is an
     * empty string.
     */
    private String getAuthToken() {
        String authToken;
        if (mContext != null) {
            AuthPreferences authPreferences = new AuthPreferences(mContext);
            authToken = authPreferences.getAuthToken();
        } else {
            AccountUtils au = AccountUtils.getInstance(mContext);
            TokenModel tokenModel = au.getTokenModel().getValue();
            if (tokenModel != null)
                authToken = tokenModel.access_token;
            else
                authToken = "";
        }
        return authToken;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public static String getHostFromURL(String UrlPath) {
        String host = "";
        if (UrlPath == null) return host;
        String[] lines = UrlPath.split("/");
        if (lines.length >= 3) host = lines[2];
        // This only changes the Host header value; the connection still goes to the host written
        // in the URL.
        if (host.contains("10.0.2.2")) host = host.replace("10.0.2.2", "localhost");
        return host;
    }
}
