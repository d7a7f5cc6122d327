/*
 * Gates the app behind a PIN through one process-wide instance backed by a private preferences
 * file. setPin and verifyPin clear the lock flag and stamp the activity time, and lockScreen sets
 * the flag. shouldLockScreen combines the flag with the inactivity timeout, and updateLastActive
 * moves that timeout forward. Lock and PIN-reset events are delivered only to this app's own
 * package.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Keeps the PIN of the application and the lock state in private SharedPreferences. The PIN is
 * stored only as a salted SHA-256 hash. The screen is to be locked when it was locked explicitly
 * (lockScreen) or when more than INACTIVITY_TIMEOUT_MS have passed since the application was last
 * active (updateLastActive). lockScreen and removePin tell PinLock through the broadcasts
 * ru.jalnezo.LOCK_SCREEN and ru.jalnezo.PIN_RESET.
 */
class PinLockManager private constructor(context: Context) {

    private val appContext: Context = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Only the hash is checked; a missing salt does not make the PIN count as absent.
     */
    fun isPinExists(): Boolean = !preferences.getString(KEY_PIN_HASH, null).isNullOrEmpty()

    /**
     * Stores the new PIN and unlocks the screen. Returns false when the PIN could not be stored.
     */
    fun setPin(pin: String): Boolean {
        // A fresh random 16-byte salt for each PIN, stored as 32 hex characters, so setting the
        // same PIN twice gives different hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        // commit writes synchronously and returns whether the write succeeded, which is the result
        // here; all four values are written in one edit.
        return preferences.edit()
            .putString(KEY_PIN_SALT, salt)
            .putString(KEY_PIN_HASH, hash(salt, pin))
            .putBoolean(KEY_LOCKED, false)
            .putLong(KEY_LAST_ACTIVE, System.currentTimeMillis())
            .commit()
    }

    /**
     * True when the PIN matches the stored one; the screen is then unlocked.
     */
    fun verifyPin(pin: String): Boolean {
        val stored = preferences.getString(KEY_PIN_HASH, null) ?: return false
        val salt = preferences.getString(KEY_PIN_SALT, "") ?: ""
        // MessageDigest.isEqual compares the hex strings' bytes in time that does not depend on
        // where they first differ.
        val valid = MessageDigest.isEqual(stored.toByteArray(), hash(salt, pin).toByteArray())
        if (valid) {
            // apply writes asynchronously; a wrong PIN leaves the lock flag and activity time
            // unchanged.
            preferences.edit()
                .putBoolean(KEY_LOCKED, false)
                .putLong(KEY_LAST_ACTIVE, System.currentTimeMillis())
                .apply()
        }
        return valid
    }

    /**
     * Forgets the PIN and tells PinLock to ask for a new one.
     */
    fun removePin() {
        // The lock flag and activity time stay, but with no hash shouldLockScreen returns false
        // until a new PIN is set.
        preferences.edit()
            .remove(KEY_PIN_HASH)
            .remove(KEY_PIN_SALT)
            .apply()
        sendBroadcast(ACTION_PIN_RESET)
    }

    /**
     * Locks the screen now and until the PIN is entered, also after a restart.
     */
    fun lockScreen() {
        // The flag lives in preferences, so it survives a restart; shouldLockScreen checks it
        // before the timeout.
        preferences.edit().putBoolean(KEY_LOCKED, true).apply()
        sendBroadcast(ACTION_LOCK_SCREEN)
    }

    /**
     * True when a PIN exists and the screen is locked or the application has been inactive for
     * longer than INACTIVITY_TIMEOUT_MS.
     */
    fun shouldLockScreen(): Boolean {
        if (!isPinExists()) return false
        if (preferences.getBoolean(KEY_LOCKED, false)) return true
        val lastActive = preferences.getLong(KEY_LAST_ACTIVE, 0L)
        // An unstamped time reads as 0, so the elapsed time is huge and the screen locks. For
        // example, 61,000 ms since the last activity gives true, while exactly 60,000 gives false.
        return System.currentTimeMillis() - lastActive > INACTIVITY_TIMEOUT_MS
    }

    /** Marks the application as active now. */
    fun updateLastActive() {
        preferences.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply()
    }

    private fun sendBroadcast(action: String) {
        // setPackage limits delivery to receivers in this app.
        appContext.sendBroadcast(Intent(action).setPackage(appContext.packageName))
    }

    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray(Charsets.UTF_8)).toHex()

    /**
     * %02x on a signed byte still gives two hex digits, for example -1 becomes ff.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        const val ACTION_LOCK_SCREEN = "ru.jalnezo.LOCK_SCREEN"
        const val ACTION_PIN_RESET = "ru.jalnezo.PIN_RESET"

        /** Inactivity after which the PIN is asked again. */
        const val INACTIVITY_TIMEOUT_MS = 60_000L

        private const val PREFS_NAME = "simed_pin_lock"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_LOCKED = "locked"
        private const val KEY_LAST_ACTIVE = "last_active"

        /**
         * Volatile plus the second check inside synchronized mean only one instance is created
         * across threads; it keeps the application context of the first caller.
         */
        @Volatile
        private var instance: PinLockManager? = null

        @JvmStatic
        fun getInstance(context: Context): PinLockManager =
            instance ?: synchronized(this) {
                instance ?: PinLockManager(context).also { instance = it }
            }
    }
}
