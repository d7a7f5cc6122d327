/*
 * Robolectric tests of signing in with the Android account kept on the device. Each test starts
 * from `SignedIn.resetProcess` and registers a phone on the `ServerRule` server, which gives the
 * password it will accept. The tests then drive `SplashActivity`, `PhoneLoginActivity`,
 * `AccountAuthenticator` or `ApiClient` against that server. Most accounts are added with a
 * password but no token, so the code under test has to get the token itself. Outcomes are read
 * from the Compose tree, the `AccountManager` store or the `HttpException` that is thrown.
 */
package ru.jalnezo.simedpatientcommon.authorization

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountAuthenticator
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AuthPreferences
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PasswordFragment
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.authorization.accountManager.TokenHTTPLoader
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetOptionsRequest
import ru.jalnezo.simedpatientcommon.start.SplashActivity
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.waitLooping

/** The Android account of the user, its token and the API calls that carry it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The empty rule does not start an activity of its own, so it attaches to whichever activity a
     * test launches with `ActivityScenario`; `MainThreadEffects` is the context its effects run
     * in.
     */
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    /**
     * These are getters, not stored values, so each use asks `ApplicationProvider` and
     * `AccountManager` again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val accounts get() = AccountManager.get(app)

    @Before
    fun fresh() = SignedIn.resetProcess()

    /** The account as the device keeps it after its token was dropped: name and password only. */
    private fun accountWithoutToken(phone: String, password: String) =
        Account(phone, app.getString(R.string.account_type)).also { accounts.addAccountExplicitly(it, password, null) }

    @Test
    fun launcherSignsInAgainWithTheStoredPasswordWhenTheTokenIsGone() {
        val phone = "9006667788"
        // The password `SignedIn.account` returns is stored on the account, so the launcher can
        // sign in without any input.
        accountWithoutToken(phone, SignedIn.account(server.server!!, phone))
        ActivityScenario.launch(SplashActivity::class.java).use {
            // no patient yet: the personal data step follows the sign-in
            compose.waitForText("Фамилия")
            // A token can only be present here if the launcher signed in with the stored password.
            assertNotNull(AccountAuthenticator(app).token)
        }
    }

    @Test
    fun launcherAsksForThePasswordWhenTheStoredOneIsRefused() {
        val phone = "9007778899"
        // Appending "1" makes the stored password differ from the one the server registered, so
        // the server refuses the sign-in.
        accountWithoutToken(phone, SignedIn.account(server.server!!, phone) + "1")
        ActivityScenario.launch(SplashActivity::class.java).use {
            compose.waitForText("Введите пароль от Вашей учетной записи.")
            // A refused sign-in must leave no token behind.
            assertNull(AccountAuthenticator(app).token)
        }
    }

    @Test
    fun authenticatorSignsInWithTheStoredPasswordElseAsksForTheLogin() {
        val phone = "9008889900"
        val account = accountWithoutToken(phone, SignedIn.account(server.server!!, phone))
        val authenticator = AccountAuthenticator(app)

        // With a valid stored password, the returned bundle carries the token, and the same token
        // is also saved on the account.
        val signedIn = authenticator.getAuthToken(null, account, AccountUtils.AUTH_TOKEN_TYPE, null)
        val token = signedIn.getString(AccountManager.KEY_AUTHTOKEN)
        assertNotNull(token)
        assertEquals(token, accounts.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE))

        // The cached token is dropped and the password is replaced, so the second call can reuse
        // neither of them.
        accounts.invalidateAuthToken(account.type, token)
        accounts.setPassword(account, "000000x")
        val refused = authenticator.getAuthToken(null, account, AccountUtils.AUTH_TOKEN_TYPE, null)
        // The untyped `getParcelable` is deprecated on newer APIs, hence the suppression.
        @Suppress("DEPRECATION")
        val login = refused.getParcelable<Intent>(AccountManager.KEY_INTENT)
        assertEquals(PhoneLoginActivity::class.java.name, login!!.component!!.className)
    }

    @Test
    fun phoneLoginReachesThePasswordStepWithAnUnknownPhoneValidationMode() {
        // The option is set before `prepare`, so the login flow reads mode "3" from the server.
        server.server!!.setOption("PhoneValidationMode", "3")
        SignedIn.prepare(server.server!!)
        // on a device an exception the main thread does not catch ends the app
        val main = Thread.currentThread()
        // Uncaught exceptions on the main thread are recorded instead of ending the run. The old
        // handler is restored in `finally`, and any recorded crash is rethrown afterwards so the
        // test still fails.
        val previous = main.uncaughtExceptionHandler
        var crash: Throwable? = null
        main.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            ActivityScenario.launch(PhoneLoginActivity::class.java).use { scenario ->
                scenario.onActivity { it.onSuccessfulCompletion("PhoneConfirmation", null) }
                shadowOf(Looper.getMainLooper()).idle()
                // `single()` fails on zero fragments as well as on more than one.
                scenario.onActivity { assertTrue(it.supportFragmentManager.fragments.single() is PasswordFragment) }
            }
        } finally {
            main.uncaughtExceptionHandler = previous
        }
        crash?.let { throw it }
    }

    @Test
    fun phoneLoginsCodeDialogKeepsItsPhoneWhenTheActivityIsRecreated() {
        SignedIn.prepare(server.server!!)
        val phone = "9005556688"
        ActivityScenario.launch(PhoneLoginActivity::class.java).use { page ->
            page.onActivity {
                // Requesting a code makes the server record an SMS code for this phone, which the
                // wait below polls for.
                it.requireViewById<EditText>(R.id.et_phone).setText(phone)
                it.requireViewById<Button>(R.id.btn_getCode).performClick()
            }
            compose.waitLooping { server.server!!.lastSmsCode(phone) != null }
            // as on a rotation, the system makes the dialog again from its saved state
            page.recreate()
            // The code's text field is found as a node that accepts text and sits inside a dialog.
            // The code typed into it is the one the server recorded for this phone.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(server.server!!.lastSmsCode(phone)!!)
            compose.waitLooping {
                var password = ""
                // `etPassword` may not exist until the password step is shown, hence the null-safe
                // read that falls back to an empty string.
                page.onActivity { password = it.findViewById<EditText>(R.id.etPassword)?.text?.toString().orEmpty() }
                password.isNotEmpty()
            }
        }
    }

    @Test
    fun apiCallsCarryTheStoredToken() {
        val phone = "9009990011"
        val password = SignedIn.account(server.server!!, phone)
        // The token is fetched directly from the server and stored together with the phone and
        // password, as a finished sign-in would leave them.
        val token = TokenHTTPLoader.login(app, phone, password).data.access_token
        AccountUtils.getInstance(app).createAccount(phone, password, token)
        val api = ApiClient.getService(app)
        // This passes only if the call does not throw, that is, if the server accepted the stored
        // token.
        runBlocking { api.getOptions(GetOptionsRequest(1)) }

        // a token the server never issued is sent as well, and refused
        AuthPreferences(app).setAuthToken("not-issued-by-the-server")
        // `assertThrows` returns the `HttpException`, so its status code can be checked.
        val refused = assertThrows(HttpException::class.java) { runBlocking { api.getOptions(GetOptionsRequest(1)) } }
        assertEquals(401, refused.code())
    }
}
