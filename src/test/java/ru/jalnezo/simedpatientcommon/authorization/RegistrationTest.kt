/*
 * Drives the launcher's registration, sign-in, password reset, PIN creation and clinic
 * confirmation through the compose tree, against the server ServerRule runs. Helpers wrap the
 * recurring steps: waiting for nodes with a screen dump on timeout, typing the phone and the SMS
 * code the server recorded, and entering personal data with consent. Another helper enters the PIN
 * twice, and AuthorizationCheckerService is started by hand from the intent Robolectric recorded.
 * Each test resets the process first, then checks both the screen and what the server, the account
 * and PinLockManager hold afterwards.
 */
package ru.jalnezo.simedpatientcommon.authorization

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Before
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountAuthenticator
import androidx.compose.ui.semantics.getOrNull
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.start.SplashActivity
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.waitLooping

/** Registration and sign-in from the launcher, against the server stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// a phone's height: on the default 470 dp screen the keypad's lower rows are off screen
@Config(qualifiers = "w411dp-h891dp")
class RegistrationTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    @Before
    fun freshProcess() = SignedIn.resetProcess()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Waits up to 20 s for at least one node in the unmerged tree. On timeout the AssertionError
     * names the matcher and lists every text on screen.
     */
    private fun waitFor(matcher: SemanticsMatcher) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("not shown: ${matcher.description}; screen: ${screenTexts()}", e)
    }

    private fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    /**
     * Plain text is listed as is, editable text in brackets and toggle state in parentheses, all
     * joined by " | ". If reading the tree throws, "?" is returned so the original failure still
     * gets reported.
     */
    private fun screenTexts(): String = try {
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } +
                    listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)?.let { t -> "[$t]" },
                        it.config.getOrNull(SemanticsProperties.ToggleableState)?.let { t -> "($t)" }) }.joinToString(" | ")
    } catch (e: Throwable) { "?" }

    /**
     * Without a placeholder this matches any editable node, and onNode demands exactly one, so it
     * works only on pages with a single field, such as the one onPasswordPage waits for.
     */
    private fun field(placeholder: String? = null) =
        compose.onNode(hasSetTextAction() and (if (placeholder != null) hasText(placeholder) else SemanticsMatcher("any") { true }))

    /**
     * The code field is told apart from the page's phone field because it sits inside a dialog.
     */
    private fun codeField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    /** Phone page → "get code" → the code from the server's SMS into the dialog. */
    private fun enterPhoneAndCode(phone: String, code: (String) -> String = { it }) {
        waitForText("Регистрация")
        field().performTextInput(phone)
        compose.onNodeWithText("Получить код в СМС").performClick()
        waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // The code is read only once the server has recorded an SMS for this phone.
        compose.waitUntil(20_000) { server.server!!.lastSmsCode(phone) != null }
        codeField().performTextInput(code(server.server!!.lastSmsCode(phone)!!))
    }

    private fun enterPin(pin: String) {
        pin.forEach { compose.onNodeWithText(it.toString()).performClick() }
        // the entered PIN is checked when the keypad's state is composed, then cleared after 250 ms
        compose.waitForIdle()
        // The real sleep covers time that passes outside the main looper, and idleFor advances the
        // paused main looper's clock by 400 ms, past the 250 ms clearing delay.
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
    }

    private fun onPasswordPage() {
        waitForText("Введите пароль от Вашей учетной записи.")
        // Waiting for exactly one editable field lets the bare field() calls that follow find a
        // single node.
        compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
    }

    /** The personal data with the consent (not sent without it), then the new PIN. */
    private fun personalDataAndPin(birthdate: String) {
        waitFor(hasText("Фамилия"))
        field("Фамилия").performTextInput("Петров")
        field("Имя").performTextInput("Иван")
        field("Отчество").performTextInput("Сергеевич")
        field("Дата рождения").performTextInput(birthdate)
        // Confirm must stay disabled while the consent box is unticked, even with every field
        // filled.
        compose.onNodeWithText("Подтвердить").performScrollTo().assertIsNotEnabled()
        // the consent to the processing of personal data
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Подтвердить").performScrollTo().performClick()

        // The same four digits entered twice create the PIN that later tests check with verifyPin.
        waitForText("Придумайте PIN-код из 4 цифр")
        enterPin("1357")
        waitForText("Повторите PIN-код")
        enterPin("1357")
    }

    /** The clinic-authorization checker the app started: for the request it sent, unless told otherwise. */
    private fun startedChecker(match: (Intent) -> Boolean = { it.hasExtra(AuthorizationCheckerService.ACTION_GUID) }): Intent {
        // Every started service is drained on each poll and the last matching one is kept.
        // Non-matching intents are consumed, so a later call cannot see them.
        var started: Intent? = null
        compose.waitUntil(20_000) {
            while (true) {
                val next = shadowOf(app).nextStartedService ?: break
                if (match(next)) started = next
            }
            started != null
        }
        return started!!
    }

    /** The platform runs the checker the app started. */
    private fun runAuthorizationChecker(started: Intent = startedChecker()) {
        // Created and given one start command, with flags 0 and start id 1, so the service handles
        // the recorded intent as if the platform had started it.
        Robolectric.buildService(AuthorizationCheckerService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun newPhoneRegistersWaitsForTheClinicCreatesAPinAndReachesTheMainScreen() {
        // With no stored PIN, the app asks for a new one after the profile.
        PinLockManager.getInstance(app).removePin()
        val phone = "9001112233"
        ActivityScenario.launch(SplashActivity::class.java).use { scenario ->
            enterPhoneAndCode(phone)
            // the new account's password comes from the server and is filled in
            onPasswordPage()
            compose.onNodeWithText("Дальше").performClick()

            personalDataAndPin("01021990")
            runAuthorizationChecker()
            waitForText("Добро пожаловать, Иван")
            // The splash either finishes or starts an activity; once either happens, the started
            // intent is taken and checked.
            compose.waitUntil(20_000) { scenario.state == androidx.lifecycle.Lifecycle.State.DESTROYED || shadowOf(app).peekNextStartedActivity() != null }
            val main = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, main.component!!.className)
            // Success also means the server issued barcodes for this phone and the PIN 1357 from
            // personalDataAndPin is stored.
            assertTrue(server.server!!.barcodes(phone).isNotEmpty())
            assertTrue(PinLockManager.getInstance(app).verifyPin("1357"))
            // The recorded intent is launched by hand to show that the main screen really opens.
            ActivityScenario.launch<MainActivity>(main).use { waitForText("Запись к врачу") }
        }
    }

    @Test
    fun returningUserIsRefusedAWrongPasswordAndSignsInWithTheRightOne() {
        val phone = "9002223344"
        val password = SignedIn.account(server.server!!, phone)
        ActivityScenario.launch(SplashActivity::class.java).use {
            enterPhoneAndCode(phone)
            onPasswordPage()
            // A trailing 0 makes the password wrong; the toast and the absent user show that
            // nothing was stored.
            field().performTextInput(password + "0")
            compose.onNodeWithText("Дальше").performClick()
            compose.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "Ошибка. Неверный логин или пароль" }
            assertFalse(AccountAuthenticator(app).hasUser)

            // Clearing first keeps the retry from being appended to the wrong password.
            field().performTextClearance()
            field().performTextInput(password)
            compose.onNodeWithText("Дальше").performClick()
            waitFor(hasText("Фамилия"))
            assertEquals(phone, AccountAuthenticator(app).phone)
            assertNotNull(AccountAuthenticator(app).token)
        }
    }

    @Test
    fun forgottenPasswordIsResetByCodeAndSignsIn() {
        val phone = "9003334455"
        val oldPassword = SignedIn.account(server.server!!, phone)
        ActivityScenario.launch(SplashActivity::class.java).use {
            enterPhoneAndCode(phone)
            onPasswordPage()
            // The registration code is kept so the wait below can tell the reset code apart from
            // it.
            val registerCode = server.server!!.lastSmsCode(phone)
            compose.onNodeWithText("Сбросить пароль").performClick()
            compose.onNodeWithText("ДА").performClick()
            waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()))
            compose.waitUntil(20_000) { server.server!!.lastSmsCode(phone) != registerCode }
            codeField().performTextInput(server.server!!.lastSmsCode(phone)!!)
            // the new password from the server is filled in
            compose.waitUntil(20_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Дальше").performClick()
            waitFor(hasText("Фамилия"))
            // credentials.second is the password now in the account; it must differ from the one
            // first issued by the server.
            val newPassword = AccountAuthenticator(app).credentials.second
            assertNotNull(newPassword)
            assertTrue(newPassword != oldPassword)
        }
    }

    @Test
    fun wrongCodeIsRefusedOnScreen() {
        val phone = "9004445566"
        ActivityScenario.launch(SplashActivity::class.java).use {
            // The mapping always types a code other than the one sent: 0000 becomes 1111, and
            // anything else becomes 0000.
            enterPhoneAndCode(phone) { if (it == "0000") "1111" else "0000" }
            waitForText("Неверный код подтверждения")
            assertFalse(server.server!!.hasAccount(phone))
            // The registration page stays, with its title shown once, and the same dialog still
            // takes the right code next.
            assertEquals(1, compose.onAllNodes(hasText("Регистрация")).fetchSemanticsNodes().size)
            // the right code is then taken
            codeField().performTextInput(server.server!!.lastSmsCode(phone)!!)
            onPasswordPage()
        }
    }

    @Test
    fun aPhoneOfNineDigitsIsRefusedWithoutACode() {
        ActivityScenario.launch(SplashActivity::class.java).use {
            waitForText("Регистрация")
            // Nine digits, one short of the ten used in every other test.
            field().performTextInput("900111223")
            compose.onNodeWithText("Получить код в СМС").performClick()
            compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Проверьте корректность номера телефона" }
            assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
            // No dialog and no SMS: the number is refused before any request reaches the server.
            assertEquals(null, server.server!!.lastSmsCode("900111223"))
        }
    }

    @Test
    fun aPhonePastedWithItsCountryCodeGetsACodeAndADigitTypedAfterAFullNumberIsDropped() {
        ActivityScenario.launch(SplashActivity::class.java).use {
            waitForText("Регистрация")
            // The +7 prefix and separators are stripped down to the ten digits 9001112244, and the
            // extra 5 typed after them is dropped; an SMS recorded for exactly that number proves
            // both.
            field().performTextInput("+7 900 111-22-44")
            field().performTextInput("5")
            compose.onNodeWithText("Получить код в СМС").performClick()
            compose.waitLooping { server.server!!.lastSmsCode("9001112244") != null }
        }
    }

    @Test
    fun aPatientTheClinicRefusesIsToldSoAndMayFillInTheProfileAgain() {
        // With no stored PIN, the PIN step runs before the clinic answers.
        PinLockManager.getInstance(app).removePin()
        val phone = "9001112244"
        ActivityScenario.launch(SplashActivity::class.java).use {
            enterPhoneAndCode(phone)
            onPasswordPage()
            compose.onNodeWithText("Дальше").performClick()
            // a birth date the app takes and the clinic does not (more than 120 years ago)
            personalDataAndPin("01011901")
            runAuthorizationChecker()
            waitForText("Клиника не подтвердила пациента")
            waitForText("Процесс авторизации завершен.")
            // A refusal leaves the server with no barcodes for this phone.
            assertTrue(server.server!!.barcodes(phone).isEmpty())

            // Deleting the profile leads back to the personal data page for a new attempt.
            compose.onNodeWithText("Удалить профиль").performClick()
            waitFor(hasText("Фамилия"))
        }
    }

    @Test
    fun whenTheAccountIsGoneItsPatientAndPinAreForgottenAndTheNewUserMakesAPin() {
        // left on the device by a user whose account was removed
        val users = ApplicationDataManager.getInstance(app).userManager
        // The result of AddToDB is kept when it returns one; otherwise the model itself becomes
        // the main user.
        val previous = UserDataModel().apply { Surname = "Сидоров"; Name = "Пётр"; Patronymic = "Ильич"; Birthdate = "1980-03-04"; Gender = "M" }
        users.setMainUser(users.AddToDB(previous) ?: previous)
        // A leftover PIN 2468 that must be replaced, not asked for, when the new user registers.
        PinLockManager.getInstance(app).setPin("2468")
        ActivityScenario.launch(SplashActivity::class.java).use {
            enterPhoneAndCode("9001112255")
            onPasswordPage()
            compose.onNodeWithText("Дальше").performClick()
            personalDataAndPin("01021990")
            // After registration both the PIN and the main user belong to the new user.
            assertTrue(PinLockManager.getInstance(app).verifyPin("1357"))
            assertEquals("Иван", ApplicationDataManager.getInstance(app).database.mainUser.Name)
        }
    }

    @Test
    fun anAppClosedWhileTheClinicChecksReachesTheMainScreenWhenTheClinicConfirms() {
        ActivityScenario.launch(SplashActivity::class.java).use {
            enterPhoneAndCode("9001112266")
            onPasswordPage()
            compose.onNodeWithText("Дальше").performClick()
            personalDataAndPin("01021990")
            // the request is sent, and the app is closed before the clinic answers
            startedChecker()
        }
        // The PIN made before closing survives, so the second launch does not create one.
        assertTrue(PinLockManager.getInstance(app).isPinExists())
        ActivityScenario.launch(SplashActivity::class.java).use { scenario ->
            // the waiting page checks the stored request again
            runAuthorizationChecker(startedChecker { it.component?.className == AuthorizationCheckerService::class.java.name })
            waitForText("Добро пожаловать, Иван")
            compose.waitUntil(20_000) { scenario.state == androidx.lifecycle.Lifecycle.State.DESTROYED || shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }
}
