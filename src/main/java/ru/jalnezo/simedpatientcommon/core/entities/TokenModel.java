/*
 * Keeps the auth token as one string under the key "token" in private SharedPreferences named by
 * SharedPreferencesName. setToken, getToken and remove each touch only that key. The static
 * methods never read or write the instance fields.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;

public class TokenModel {
    public String access_token;
    public String token_type;
    public String expires_in;
    public String userName;
    public String issued;
    public String expires;
    public String error;
    public String refresh_token;

    public static String SharedPreferencesName = "SiMedPatientSharedPref";

    public static void setToken(Context context, String token) {
        // apply writes to disk in the background, but a getToken made right after still sees the
        // new value in memory.
        context.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }

    public static String getToken(Context context) {
        try {
            // A missing key or any failure gives an empty string, so callers check for empty
            // rather than null.
            return context.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE).getString("token", "");
        } catch (Exception e) {
            return "";
        }
    }

    public static void remove(Context context) {
        context.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE).edit().remove("token").apply();
    }
}
