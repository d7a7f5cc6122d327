/*
 * Drives the profile screens of a signed-in patient against the ClinicServer held by ServerRule.
 * Each result is then checked on the server, in DBHelper or in the account manager.
 * SignedIn.prepare creates the patient on the server and on the device before each launch, and
 * addDaughter adds a family member with a clinic card. Nodes are found by their text through
 * click, by position through field, or by structure where a button has no text. Some steps run
 * outside Compose: services and activities that Robolectric only records are started by hand, and
 * the login page's views are driven directly.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import android.widget.Button
import android.widget.EditText
import ru.jalnezo.simedpatientcommon.R
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountAuthenticator
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.start.SplashActivity
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.waitLooping

/** The profile of a signed-in patient, through its screens to the server stand-in and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class ProfileJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val clinic get() = server.server!!

    /**
     * Waits until the text is shown, then clicks the first matching node, so several matches do
     * not cause a failure.
     */
    private fun click(text: String, substring: Boolean = false) {
        compose.waitForText(text, substring = substring)
        compose.onAllNodes(hasText(text, substring)).onFirst().performClick()
    }

    /**
     * Returns the n-th text field in semantics order. The document tests fill the fields by
     * position.
     */
    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    /** The main activity of the signed-in patient (as the launcher opens it). */
    private fun openMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    private fun openProfile(): ActivityScenario<MainActivity> = openMain().also { click("Профиль") }

    private fun addDaughter(me: SignedIn.Patient, gender: String = "Ж"): UserDataModel {
        // Registers a clinic card for the daughter on the server under the patient's phone, then
        // stores her on the device with that card. The stored model is returned so tests can use
        // its PatientId.
        val card = SignedIn.clinicCard(clinic, me.phone, "Петрова", "Мария", "2015-06-01", "Ж")
        return SignedIn.store(app, UserDataModel(0, me.phone, "Мария", "Петрова", "Ивановна", "2015-06-01", gender, true, false, 2), card)
    }

    @Test
    fun profileShowsTheMainPatientAndTheFamily() {
        val me = SignedIn.prepare(clinic)
        addDaughter(me)
        openProfile().use {
            compose.waitForText("Петров Иван", substring = true)
            compose.waitForText("+79001234567")
            compose.waitForText("Петрова Мария", substring = true)
        }
    }

    @Test
    fun patientCardShowsTheFamilyMembersData() {
        val me = SignedIn.prepare(clinic)
        addDaughter(me)
        openProfile().use {
            click("Петрова Мария", substring = true)
            // The stored birth date is shown day-first with dots.
            compose.waitForText("01.06.2015")
            // The daughter's stored role is shown as the child role, and she has no identity
            // document yet.
            compose.waitForText("Ребёнок")
            compose.waitForText("Документ не указан")
        }
    }

    @Test
    fun identityDocumentIsSentAndStoredByTheClinic() {
        val me = SignedIn.prepare(clinic)
        openProfile().use {
            click("Указать")
            compose.waitForText("Серия")
            // The series is typed with a space. The stored serial checked below has none.
            field(0).performTextInput("45 10")
            field(1).performTextInput("123456")
            field(2).performTextInput("15052005")
            field(3).performTextInput("ОВД Калуги")
            field(4).performTextInput("400001")
            click("Сохранить")
            // The document is already in DBHelper right after saving. The clinic's confirmation
            // text follows later.
            assertEquals("4510", DBHelper(app).getUserIdentityDocument(me.user.PatientId).first?.serial)
            compose.waitForText("Документ отправлен в клинику")
        }
    }

    @Test
    fun familyMemberWithAnEmptyGenderOpensItsCard() {
        // A member stored with an empty gender must still open her card.
        addDaughter(SignedIn.prepare(clinic), gender = "")
        openProfile().use {
            click("Петрова Мария", substring = true)
            compose.waitForText("01.06.2015")
        }
    }

    @Test
    fun invalidIdentityDocumentShowsTheServersMessage() {
        SignedIn.prepare(clinic)
        openProfile().use {
            click("Указать")
            compose.waitForText("Серия")
            field(0).performTextInput("4510")
            field(1).performTextInput("123456")
            // Unlike the accepted case, the issue date differs. The server rejects the document,
            // and its message is shown as is.
            field(2).performTextInput("15051990")
            field(3).performTextInput("ОВД Калуги")
            field(4).performTextInput("400001")
            click("Сохранить")
            compose.waitForText("Паспорт РФ выдаётся с 14 лет", substring = true)
        }
    }

    @Test
    fun dmsPolicyShows() {
        val me = SignedIn.prepare(clinic)
        openMain().use {
            // The banners' pager opens on the tax certificate banner; the DMS one is next
            compose.waitForText("Справка для налоговой")
            // Swipes the banner pager one page left to reach the DMS banner.
            compose.onAllNodes(hasText("Справка для налоговой")).onFirst().performTouchInput { swipeLeft() }
            compose.waitForText("Записывайтесь на прием по ДМС")
            // The policies are added on the server after the main page is open, so they are
            // fetched when the form opens.
            clinic.addDmsPolicy(me.barcode, mapOf("number" to "ДМС-4410-77", "company" to "АльфаСтрахование",
                "dateStart" to "2025-01-01", "dateEnd" to "2027-12-31"))
            clinic.addDmsPolicy(me.barcode, mapOf("number" to "ДМС-9000-12", "company" to "Согаз", "dateEnd" to "2026-06-30"))
            click("Заполнить")
            // each policy as text: its insurer, number and dates (not the server's object)
            compose.waitForText("АльфаСтрахование")
            compose.waitForText("Полис № ДМС-4410-77")
            compose.waitForText("Действует с 01.01.2025 по 31.12.2027")
            compose.waitForText("Согаз")
            compose.waitForText("Полис № ДМС-9000-12")
            // The second policy has no start date, so only its end is shown.
            compose.waitForText("Действует до 30.06.2026")
            // No text holds a brace, which shows that no policy is displayed as the raw server
            // object.
            assertEquals(0, compose.onAllNodes(hasText("{", substring = true)).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun deletingTheAccountWithTheCodeRemovesItFromTheServer() {
        val me = SignedIn.prepare(clinic)
        openProfile().use {
            click("Удалить профиль")
            click("Да")
            // Waits for both the SMS code on the server and the code field on screen.
            compose.waitUntil(20_000) { clinic.lastSmsCode(me.phone) != null && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(clinic.lastSmsCode(me.phone)!!)
            // After the code, the account is gone on the server, the app starts SplashActivity and
            // no account is left on the device.
            compose.waitLooping(20_000) { !clinic.hasAccount(me.phone) }
            compose.waitLooping(20_000) { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            assertFalse(AccountAuthenticator(app).hasUser)
        }
    }

    @Test
    fun thePatientPickerSwitchesTheActivePatient() {
        val me = SignedIn.prepare(clinic)
        val daughter = addDaughter(me)
        openMain().use { scenario ->
            // the avatar on the main patient's card opens the picker
            click("ИП")
            compose.waitForText("Выберите пациента")
            click("Петрова Мария", substring = true)
            // Reads the active patient from the activity's UserDataViewModel until it is the
            // daughter.
            compose.waitUntil(20_000) {
                var active: Int? = null
                scenario.onActivity { active = ViewModelProvider(it)[UserDataViewModel::class.java].activeUser.value?.PatientId }
                active == daughter.PatientId
            }
        }
    }

    @Test
    fun patientCardChangesTheFamilyRole() {
        val me = SignedIn.prepare(clinic)
        val daughter = addDaughter(me)
        openProfile().use {
            click("Петрова Мария", substring = true)
            // the pencil next to the role opens the roles
            compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Ребёнок")))[0].performClick()
            click("Взрослый")
            // The new role reaches DBHelper as FamilyRole.PARENTS's type, and the card then shows
            // it.
            compose.waitLooping(20_000) { DBHelper(app).ReadPatient(daughter.PatientId).Role == FamilyRole.PARENTS.type }
            compose.waitForText("Взрослый")
        }
    }

    @Test
    fun familyMemberIsAddedAndConfirmedByTheClinic() {
        val me = SignedIn.prepare(clinic)
        openProfile().use {
            compose.onNode(hasContentDescription("add family person")).performClick()
            compose.waitForText("Фамилия")
            compose.onNode(hasSetTextAction() and hasText("Фамилия")).performTextInput("Петрова")
            compose.onNode(hasSetTextAction() and hasText("Имя")).performTextInput("Анна")
            compose.onNode(hasSetTextAction() and hasText("Отчество")).performTextInput("Ивановна")
            compose.onNode(hasSetTextAction() and hasText("Дата рождения")).performTextInput("01062015")
            // The form's only toggleable node is switched before confirming.
            compose.onNode(isToggleable()).performClick()
            click("Подтвердить")
            compose.waitForText("Выполняется авторизация в клинике", substring = true)
            // the clinic's answer is awaited by the checker service the sheet starts
            val started = mutableListOf<android.content.Intent>()
            try {
                compose.waitLooping(30_000) {
                    // Drains every service start Robolectric has recorded since the last try;
                    // generateSequence stops at the first null. The intents are kept across tries
                    // because each one is returned only once.
                    started += generateSequence { shadowOf(app).nextStartedService }
                    started.any { it.hasExtra(AuthorizationCheckerService.ACTION_GUID) }
                }
            } catch (e: Throwable) {
                // On a timeout, reports the recorded service intents and a print of every
                // semantics root.
                throw AssertionError("started: $started; screen: " + compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { roots ->
                    (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() } }, e)
            }
            val checker = started.first { it.hasExtra(AuthorizationCheckerService.ACTION_GUID) }
            // Robolectric does not run started services, so the checker is built with the recorded
            // intent and given one start command by hand.
            Robolectric.buildService(AuthorizationCheckerService::class.java, checker).create().startCommand(0, 1)
            // The clinic's confirmation gives the phone a second barcode.
            compose.waitLooping(30_000) { clinic.barcodes(me.phone).size == 2 }
            val anna = DBHelper(app).ReadPatients().single { it.Name == "Анна" }
            // The new member's stored barcode must become the server's second one.
            compose.waitLooping(20_000) { AuthorizationManager.getUserBarcode(app, 1, anna.PatientId) == clinic.barcodes(me.phone)[1] }
            // the sheet closes once the clinic has confirmed; without a restart, the member then opens its card
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Выполняется авторизация в клинике", substring = true)).fetchSemanticsNodes().isEmpty() }
            click("Петрова Анна", substring = true)
            compose.waitForText("Документ не указан")
        }
    }

    @Test
    fun contractIsRequestedSignedWithTheCodeAndShown() {
        // Turns long contracts on and removes the need to scroll before signing.
        clinic.setOption("UseLongPersonContract", "true")
        clinic.setOption("RequireScrollToBottomContractForSigning", "false")
        SignedIn.testWorkManager(app)
        val me = SignedIn.prepare(clinic)
        // An accepted passport is stored for the patient before the card opens.
        SignedIn.storeAcceptedPassport(app, me.user.PatientId)
        openProfile().use {
            click("Петров Иван", substring = true)
            compose.waitForText("Договор не подписан")
            click("Подписать договор")
            click("Подписать")
            compose.waitUntil(20_000) { clinic.lastSmsCode(me.phone) != null && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            // the code field of the dialog, over the card's fields
            compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput(clinic.lastSmsCode(me.phone)!!)
            // the signing action is answered with the next poll of the action loop (every 30 s)
            compose.waitUntil(60_000) {
                // Waits up to 60 s for the network to be up and for the show-contract button,
                // which appears once the signing is answered.
                SignedIn.networkUp(app) && compose.onAllNodes(hasText("Показать договор")).fetchSemanticsNodes().isNotEmpty()
            }
            click("Показать договор")
            compose.waitForText("Сохранить")
        }
    }

    @Test
    fun logoutThenChangePhoneSignsANewPhoneIn() {
        val me = SignedIn.prepare(clinic)
        openProfile().use {
            compose.waitForText("Моя семья")
            // The logout button is the clickable sibling of the family header that has neither
            // text nor a content description.
            val logout = hasClickAction() and hasAnySibling(hasText("Моя семья")) and SemanticsMatcher("no label") {
                it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
            }
            compose.onAllNodes(logout)[0].performClick()
            compose.waitForText("Выход из профиля")
            click("ДА")
            compose.waitLooping(20_000) { shadowOf(app).peekNextStartedActivity() != null }
            val login = shadowOf(app).nextStartedActivity
            assertEquals(PhoneLoginActivity::class.java.name, login.component?.className)
            assertFalse(AccountAuthenticator(app).hasUser)
            // Logout starts the login page and leaves no account and no stored patients.
            assertEquals(0, DBHelper(app).ReadPatients().size)

            // a phone without an account: its code, then the password the server made for it
            val phone = "9005556677"
            ActivityScenario.launch<PhoneLoginActivity>(login).use { page ->
                page.onActivity {
                    // The login page uses Android views, so the phone is set and the button is
                    // clicked on the views directly.
                    it.requireViewById<EditText>(R.id.et_phone).setText(phone)
                    it.requireViewById<Button>(R.id.btn_getCode).performClick()
                }
                compose.waitLooping { clinic.lastSmsCode(phone) != null }
                // The code goes into the dialog's text field.
                compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(clinic.lastSmsCode(phone)!!)
                var button: Button? = null
                compose.waitLooping {
                    // Polls until the token button is shown and the password field has been
                    // filled.
                    page.onActivity { button = it.findViewById<Button>(R.id.btnToken)?.takeIf { b -> b.isShown && it.requireViewById<EditText>(R.id.etPassword).text.isNotEmpty() } }
                    button != null
                }
                button!!.performClick()
                compose.waitLooping { AccountAuthenticator(app).hasUser }
            }
            // The new phone is now the account's phone.
            assertEquals(phone, AccountAuthenticator(app).phone)
            // the next start goes on with that account: to its personal data
            ActivityScenario.launch(SplashActivity::class.java).use { compose.waitForText("Фамилия") }
        }
    }
}
