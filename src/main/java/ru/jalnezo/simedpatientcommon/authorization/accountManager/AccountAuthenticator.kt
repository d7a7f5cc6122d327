/*
 * Wraps AccountManager for this app's account type and implements the authenticator the system
 * calls for it. The properties look up the first account of the type on every access and read its
 * name, password and token from AccountManager, with AuthPreferences as a second source for the
 * token. getAuthToken tries the cached token, then a fresh sign-in with the stored password
 * through AccountUtils.mServerAuthenticator, and otherwise returns an intent for
 * PhoneLoginActivity. addAccount always returns that intent, and the remaining callbacks return
 * null, or false for hasFeatures.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SLogger

/**
 * The Android account of the signed-in user (account type R.string.account_type, the name is the
 * phone, the password is the account password, the token is kept under AccountUtils.AUTH_TOKEN_TYPE)
 * and the authenticator the system calls for that account type through AccountAuthenticatorService.
 */
class AccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * A getter, so AccountManager.get runs on each use instead of being held in a field.
     */
    private val accountManager: AccountManager get() = AccountManager.get(context)

    private val accountType: String get() = context.getString(R.string.account_type)

    /** The first account of the application's type, or null when nobody is signed in. */
    val account: Account?
        get() = accountManager.getAccountsByType(accountType).firstOrNull()

    /** True when an account of the application's type exists on the device. */
    val hasUser: Boolean
        get() = account != null

    /** The phone of the signed-in user (the account name), or null. */
    val phone: String?
        get() = account?.name

    /**
     * The stored token: the one AccountManager keeps for the account, else the one in
     * AuthPreferences (the one AuthInterceptor sends); null when there is none.
     */
    val token: String?
        get() {
            val account = account ?: return null
            val token = accountManager.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE)
            // An empty string counts as no token, the same as null, for both sources.
            if (!TextUtils.isEmpty(token)) return token
            val stored = AuthPreferences(context).authToken
            return if (TextUtils.isEmpty(stored)) null else stored
        }

    /** The account name (phone) and password; both null when there is no account. */
    val credentials: Pair<String?, String?>
        get() {
            val account = account ?: return Pair(null, null)
            // getPassword can return null for an account with no stored password, so the password
            // can be null even when the name is not.
            return Pair(account.name, accountManager.getPassword(account))
        }

    /** Removes every account of the application's type from the device. */
    fun removeAccount() {
        // Each account is removed separately, and a failure is only logged, so one failure does
        // not stop the others from being removed.
        for (account in accountManager.getAccountsByType(accountType)) {
            try {
                accountManager.removeAccountExplicitly(account)
            } catch (e: Exception) {
                SLogger.e(TAG, "Не удалось удалить учетную запись: " + e.message)
            }
        }
    }

    // region AbstractAccountAuthenticator

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null

    /** Adding an account opens the phone sign-in screen. */
    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?
    ): Bundle {
        // The result holds only KEY_INTENT; the response goes in the intent so the sign-in screen
        // can report back to the caller, with no account name and isAddingNewAccount set to true.
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, loginIntent(response, accountType, authTokenType, null, true)) }
    }

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null

    /**
     * Returns the cached token; without one, signs in again with the stored password. When that is
     * impossible, the result holds the intent of the phone sign-in screen.
     */
    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account,
        authTokenType: String?,
        options: Bundle?
    ): Bundle {
        // The lookup uses the caller's authTokenType, so tokens are cached per type and may differ
        // from the AUTH_TOKEN_TYPE used by the token property.
        var authToken = accountManager.peekAuthToken(account, authTokenType)
        if (TextUtils.isEmpty(authToken)) {
            val password = accountManager.getPassword(account)
            // Without a stored password there is nothing to sign in with, so the call falls
            // through to the sign-in intent.
            if (!TextUtils.isEmpty(password)) {
                try {
                    // A thrown error is logged and treated as no token, and a null result or a
                    // null access_token has the same effect.
                    authToken = AccountUtils.mServerAuthenticator.signIn(context, account.name, password)?.access_token
                } catch (e: Exception) {
                    SLogger.e(TAG, "Ошибка получения токена: " + e.message)
                }
            }
        }
        if (!TextUtils.isEmpty(authToken)) {
            // A token that was found or just obtained is cached under the requested type, so the
            // next call returns it from peekAuthToken without signing in again.
            accountManager.setAuthToken(account, authTokenType, authToken)
            return Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                putString(AccountManager.KEY_AUTHTOKEN, authToken)
            }
        }
        // Passing the account name with isAddingNewAccount false marks this as signing in again to
        // an existing account rather than adding a new one.
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, loginIntent(response, account.type, authTokenType, account.name, false)) }
    }

    /**
     * The token type string itself serves as its label.
     */
    override fun getAuthTokenLabel(authTokenType: String?): String? = authTokenType

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? = null

    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<out String>?
    ): Bundle = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }

    // endregion

    private fun loginIntent(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        accountName: String?,
        isAddingNewAccount: Boolean
    ): Intent = Intent(context, PhoneLoginActivity::class.java).apply {
        putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        putExtra(PhoneLoginActivity.ARG_ACCOUNT_TYPE, accountType)
        putExtra(PhoneLoginActivity.ARG_AUTH_TOKEN_TYPE, authTokenType)
        putExtra(PhoneLoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, isAddingNewAccount)
        // The name extra is added only for an existing account; addAccount passes null, so its
        // intent has no name.
        if (accountName != null) putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
    }

    companion object {
        private const val TAG = "AccountAuthenticator"
    }
}
