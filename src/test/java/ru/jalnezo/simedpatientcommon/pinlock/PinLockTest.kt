/*
 * Checks the PIN lock drawn over MainActivity in three cases: creating and confirming a PIN on
 * first use, asking for it after the inactivity timeout, and clearing it with the account
 * password. Before each test the process state is reset and a main patient is stored, so the
 * activity opens with a patient. PinLockManager is a per-app instance. The tests read its state
 * and also write its preferences to shift the last active time. Digits are clicked on the keypad,
 * and each entry is given time for its check and clearing. Failing waits report every text on the
 * screen.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.authorization.accountManager.TokenHTTPLoader
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn

/** The PIN lock around the main activity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// a phone's height: on the default 470 dp screen the keypad's lower rows are off screen
@Config(qualifiers = "w411dp-h891dp")
class PinLockTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * PinLockManager.getInstance is called on each access.
     */
    private val pins get() = PinLockManager.getInstance(app)

    private val createTitle = "Придумайте PIN-код из 4 цифр"
    private val unlockTitle = "Введите PIN-код"

    /** The main patient, stored as the personal data step stores it. */
    @Before
    fun mainUser() {
        SignedIn.resetProcess()
        val users = ApplicationDataManager.getInstance(app).userManager
        val user = UserDataModel().apply {
            Surname = "Петров"; Name = "Иван"; Patronymic = "Сергеевич"; Birthdate = "1990-02-01"; Gender = "M"
        }
        // AddToDB may return null, in which case the unsaved model is made the main user.
        users.setMainUser(users.AddToDB(user) ?: user)
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = wait(text) { shown(text) }
    private fun waitGone(text: String) = wait("no $text") { !shown(text) }
    /**
     * On a timeout, rethrows with the condition's label and every text in the unmerged tree, so a
     * failure shows what was on screen.
     */
    private fun wait(what: String, condition: () -> Boolean) = try {
        compose.waitUntil(10_000, condition)
    } catch (e: Throwable) {
        val texts = compose.onAllNodes(androidx.compose.ui.test.SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty() }
        throw AssertionError("$what; screen: ${texts.joinToString(" | ")}", e)
    }

    private fun enterPin(pin: String) {
        // the keypad is drawn over the main screen: the last node with the digit
        pin.forEach { compose.onAllNodesWithText(it.toString()).onLast().performClick() }
        // the entered PIN is checked when the keypad's state is composed, then cleared after 250 ms
        compose.waitForIdle()
        // 400 ms of real time and 400 ms on the main looper's clock both pass the 250 ms delay
        // before the entry is cleared.
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
    }

    /** Signed in the way the password page leaves it: the account with its password and token. */
    private fun signedIn(phone: String): String {
        // SignedIn.account returns the password the server has for the phone. Logging in with it
        // yields the token that is stored with the account.
        val password = SignedIn.account(server.server!!, phone)
        val token = TokenHTTPLoader.login(app, phone, password).data.access_token
        AccountUtils.getInstance(app).createAccount(phone, password, token)
        return password
    }

    @Test
    fun firstUseAsksToCreateAndConfirmAPinAndAMismatchStartsAgain() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown(createTitle)
            enterPin("1234")
            waitShown("Повторите PIN-код")
            // A different second PIN sends the flow back to the first step without storing
            // anything.
            enterPin("4321")
            waitShown(createTitle)
            assertFalse(pins.isPinExists())

            enterPin("1234")
            waitShown("Повторите PIN-код")
            enterPin("1234")
            // Matching entries close the keypad and store the PIN.
            waitGone("Повторите PIN-код")
            assertTrue(pins.verifyPin("1234"))
        }
    }

    @Test
    fun afterInactivityTheAppAsksForThePinAndRefusesAWrongOne() {
        pins.setPin("2468")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // Having a PIN set does not, by itself, lock a fresh launch.
            assertFalse(shown(unlockTitle))
            // back within the inactivity time: no PIN asked
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            assertFalse(shown(unlockTitle))

            scenario.moveToState(Lifecycle.State.CREATED)
            // the app stays in the background for longer than the inactivity timeout
            app.getSharedPreferences("simed_pin_lock", Context.MODE_PRIVATE).edit()
                .putLong("last_active", System.currentTimeMillis() - PinLockManager.INACTIVITY_TIMEOUT_MS - 1000).commit()
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitShown(unlockTitle)

            enterPin("1111")
            // A wrong PIN leaves the unlock screen up.
            assertTrue(shown(unlockTitle))
            enterPin("2468")
            waitGone(unlockTitle)
        }
    }

    @Test
    fun forgotPinWithTheAccountPasswordClearsItAndAsksForANewOne() {
        val password = signedIn("9005556677")
        pins.setPin("2468")
        // Locks in advance, so the activity opens on the unlock screen.
        pins.lockScreen()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown(unlockTitle)
            compose.onNodeWithText("Забыли PIN-код?").performClick()
            val passwordField = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            // The password with an extra 9 is wrong. The app shows a toast and keeps the PIN.
            passwordField.performTextInput(password + "9")
            compose.onNodeWithText("Подтвердить").performClick()
            compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "Неверный пароль" }
            assertTrue(pins.isPinExists())

            passwordField.performTextClearance()
            // The correct password removes the PIN and leads back to creating a new one.
            passwordField.performTextInput(password)
            compose.onNodeWithText("Подтвердить").performClick()
            waitShown(createTitle)
            assertFalse(pins.isPinExists())
        }
    }
}
