/*
 * Keeps the passcode lock's state in one private SharedPreferences file and decides when to ask
 * for the passcode. setPasscode hashes the code with a fresh random salt and stores the hash, salt
 * and algorithm code together; checkPasscode rehashes an attempt with the stored salt and
 * algorithm and compares the results. setLastActiveMillis and the timeout feed shouldLockScreen,
 * which the guarded activities consult on resume and pause.
 */
package zaldetra.roman.simedpatient_security.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import zaldetra.roman.simedpatient_security.enums.Algorithm;

/**
 * The application lock: the passcode (kept as a salted hash made with an Algorithm, whose code is
 * stored beside it), the time the application was last active, the inactivity timeout and the
 * logo of the lock screen, all in private SharedPreferences; and the AppLockActivity subclass that
 * asks for the passcode.
 */
public class AppLock {
    /** Intent extra of AppLockActivity: what the screen asks for. */
    public static final String EXTRA_TYPE = "type";
    /** Create a passcode (enter it, then repeat it). */
    public static final int ENABLE_PINLOCK = 0;
    /** Unlock the application with the passcode. */
    public static final int UNLOCK_PIN = 4;

    /** Inactivity after which the passcode is asked again. */
    public static final long DEFAULT_TIMEOUT = 60000;

    /**
     * All keys live in this one file, so the clear in disableAndRemoveConfiguration wipes every
     * one of them at once.
     */
    private static final String PREFS_NAME = "simedpatient_security";
    private static final String KEY_PASSCODE = "passcode";
    private static final String KEY_SALT = "passcode_salt";
    private static final String KEY_ALGORITHM = "passcode_algorithm";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LAST_ACTIVE = "last_active_millis";
    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_LOGO_ID = "logo_id";

    private final SharedPreferences mPreferences;
    private final Class<? extends AppLockActivity> mActivityClass;

    AppLock(Context context, Class<? extends AppLockActivity> activityClass) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mActivityClass = activityClass;
    }

    /** The activity that asks for the passcode. */
    public Class<? extends AppLockActivity> getActivityClass() {
        return mActivityClass;
    }

    /**
     * Sets only the flag; shouldLockScreen also needs a stored passcode before it locks.
     */
    public void enable() {
        mPreferences.edit().putBoolean(KEY_ENABLED, true).apply();
    }

    public boolean isEnabled() {
        return mPreferences.getBoolean(KEY_ENABLED, false);
    }

    public boolean isPasscodeSet() {
        // Tests only the hash key, which setPasscode writes and removes together with its salt and
        // algorithm.
        return mPreferences.contains(KEY_PASSCODE);
    }

    /**
     * Stores the passcode (hashed with SHA256 and a new salt); null removes it.
     */
    public boolean setPasscode(String passcode) {
        SharedPreferences.Editor editor = mPreferences.edit();
        if (passcode == null) {
            editor.remove(KEY_PASSCODE).remove(KEY_SALT).remove(KEY_ALGORITHM);
        } else {
            // 16 random bytes become a 32-character hex salt, new on every call, so the same
            // passcode set twice is stored under different hashes.
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            String salt = toHex(saltBytes);
            Algorithm algorithm = Algorithm.SHA256;
            // Setting a passcode also counts as activity, so the idle timeout starts now instead
            // of locking on the next resume.
            editor.putString(KEY_SALT, salt)
                    .putString(KEY_ALGORITHM, algorithm.getValue())
                    .putString(KEY_PASSCODE, hash(algorithm, salt, passcode))
                    .putLong(KEY_LAST_ACTIVE, System.currentTimeMillis());
        }
        // commit writes synchronously and returns whether the write succeeded, which the caller
        // gets; the other setters use apply and return nothing.
        return editor.commit();
    }

    /**
     * True when the passcode matches the stored one.
     */
    public boolean checkPasscode(String passcode) {
        String stored = mPreferences.getString(KEY_PASSCODE, null);
        // With no stored passcode, or a null attempt, nothing ever matches.
        if (stored == null || passcode == null) {
            return false;
        }
        // The algorithm is read back from its stored code rather than assumed, so verification
        // hashes the same way setPasscode did.
        Algorithm algorithm = Algorithm.getFromText(mPreferences.getString(KEY_ALGORITHM, null));
        String salt = mPreferences.getString(KEY_SALT, "");
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                hash(algorithm, salt, passcode).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Turns the lock off and forgets the passcode, the timeout and the logo.
     */
    public void disableAndRemoveConfiguration() {
        // clear also drops the enabled flag and the last-active time.
        mPreferences.edit().clear().apply();
    }

    /** Drawable of the lock screen's logo; -1 shows none. */
    public void setLogoId(int logoId) {
        mPreferences.edit().putInt(KEY_LOGO_ID, logoId).apply();
    }

    public int getLogoId() {
        return mPreferences.getInt(KEY_LOGO_ID, -1);
    }

    public void setTimeout(long timeout) {
        mPreferences.edit().putLong(KEY_TIMEOUT, timeout).apply();
    }

    public long getTimeout() {
        return mPreferences.getLong(KEY_TIMEOUT, DEFAULT_TIMEOUT);
    }

    /** Marks the application as active now. */
    public void setLastActiveMillis() {
        mPreferences.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply();
    }

    public long getLastActiveMillis() {
        // 0 when never marked, so the idle time counts from the epoch and exceeds any ordinary
        // timeout.
        return mPreferences.getLong(KEY_LAST_ACTIVE, 0);
    }

    /**
     * True when the lock is on, a passcode exists, the activity is not the lock screen itself and
     * the application has been inactive for longer than the timeout.
     */
    public boolean shouldLockScreen(Activity activity) {
        // The lock screen must not lock itself, or resuming it would start another lock screen.
        if (activity instanceof AppLockActivity) {
            return false;
        }
        if (!isEnabled() || !isPasscodeSet()) {
            return false;
        }
        // Strictly greater: with the default 60000 ms, 60000 ms idle still passes and 60001 ms
        // asks for the passcode.
        return System.currentTimeMillis() - getLastActiveMillis() > getTimeout();
    }

    private static String hash(Algorithm algorithm, String salt, String passcode) {
        // Only SHA256 maps to SHA-256; every other algorithm code hashes with SHA-1.
        String name = algorithm == Algorithm.SHA256 ? "SHA-256" : "SHA-1";
        try {
            MessageDigest digest = MessageDigest.getInstance(name);
            // The salt is prepended to the passcode as text and the pair is hashed as UTF-8.
            return toHex(digest.digest((salt + passcode).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two lowercase hex digits, negative ones as their unsigned value: 10
            // becomes 0a and -1 becomes ff.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
