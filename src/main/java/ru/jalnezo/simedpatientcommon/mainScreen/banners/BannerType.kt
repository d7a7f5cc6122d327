/*
 * Each constant has its own boolean key, built from its name, in a private preferences file.
 * Renaming a constant therefore brings its banner back, and nothing here clears the flag once it
 * is set.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import android.content.Context

/**
 * The banners of the main page. A banner the user closed "for good" stays hidden on this device,
 * kept in the app's preferences.
 */
enum class BannerType {
    DMS,
    IdentityDoc,
    Taxation;

    /**
     * Example: IdentityDoc uses the key banner_hidden_IdentityDoc.
     */
    private val key: String get() = "banner_hidden_$name"

    fun isBannerGloballyHidden(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(key, false)

    fun setBannerGloballyHidden(context: Context) {
        // apply writes to disk in the background, but an immediate isBannerGloballyHidden already
        // reads true from the in-memory copy.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "banners"
    }
}
