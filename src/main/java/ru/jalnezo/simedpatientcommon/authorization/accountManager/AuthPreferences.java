/*
 * Stores the account name and auth token in the private "simed_auth" shared preferences. Getters
 * return null for a key that was never set or was removed. Each setter commits with apply, so the
 * in-memory value changes at once while the disk write happens asynchronously.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AuthPreferences {

    private static final String PREFS_NAME = "simed_auth";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_ACCOUNT_NAME = "account_name";

    private final SharedPreferences preferences;

    public AuthPreferences(Context context){
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getAccountName(){
        return preferences.getString(KEY_ACCOUNT_NAME, null);
    }

    public String getAuthToken(){
        return preferences.getString(KEY_AUTH_TOKEN, null);
    }

    public void setUsername(String username){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ACCOUNT_NAME, username);
        editor.apply();
    }

    public void setAuthToken(String authToken){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_AUTH_TOKEN, authToken);
        editor.apply();
    }

    /**
     * Removes both keys in separate edits, then logs the values read back, which are already null
     * because apply updates memory immediately.
     */
    public void removePreferences(Context context){
        preferences.edit().remove(KEY_AUTH_TOKEN).apply();
        preferences.edit().remove(KEY_ACCOUNT_NAME).apply();

        Log.d("AuthPreferences", "remove   token = "+getAuthToken()+ " name"+getAccountName());
    }
}
