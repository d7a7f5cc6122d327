/*
 * Persists one string, the token login prefix, under a fixed key in a private preferences file.
 * setPhonePrefix copies it from the application's resources and returns it, while getPhonePrefix
 * only reads what was stored, falling back to its default until a set has run.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;
import android.content.SharedPreferences;

import ru.jalnezo.simedpatientcommon.R;

/**
 * Keeps the phone prefix that is appended to the login of the token request ("phone@prefix") in
 * the private "simed_auth" preferences, beside the account name and token.
 */
public class TokenPhonePrefixPreferences {

    private static final String PREFS_NAME = "simed_auth";
    private static final String KEY_PHONE_PREFIX = "phone_prefix";

    private final Context mContext;
    private final SharedPreferences preferences;

    public TokenPhonePrefixPreferences(Context context) {
        mContext = context;
        // MODE_PRIVATE limits the file to this application; any other code opening "simed_auth" by
        // name shares the same file and keys.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the prefix of this application (res phone_prefix_for_token) and returns it; "" when
     * the application has none.
     */
    public String setPhonePrefix() {
        String prefix = mContext.getString(R.string.phone_prefix_for_token);
        if (prefix == null) {
            prefix = "";
        }
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new value
        // at once, so a getPhonePrefix right after this call already sees it.
        preferences.edit().putString(KEY_PHONE_PREFIX, prefix).apply();
        return prefix;
    }

    /**
     * The stored prefix, or "" when none has been stored yet.
     */
    public String getPhonePrefix() {
        return preferences.getString(KEY_PHONE_PREFIX, "");
    }
}
