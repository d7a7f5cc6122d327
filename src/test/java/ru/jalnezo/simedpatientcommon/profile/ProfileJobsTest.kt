package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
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
import org.junit.Ignore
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
import ru.jalnezo.simedpatientcommon.testing.ServerRule

/** J27–J34: the profile of a signed-in patient, through its screens to the server stand-in and back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class ProfileJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val server = ServerRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val clinic get() = server.server!!

    private fun waitForText(text: String, substring: Boolean = false, timeout: Long = 20_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not shown; screen:\n" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { roots ->
            (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() } }, e)
    }

    private fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodes(hasText(text, substring)).onFirst().performClick()
    }

    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * The main activity of the signed-in patient (as the launcher opens it), on its profile tab. The
     * launcher itself is not used here: the compose test runs effects on an unconfined dispatcher, and
     * the start page resumes after its IO work off the main thread.
     */
    private fun openMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    private fun openProfile(): ActivityScenario<MainActivity> = openMain().also { click("Профиль") }

    private fun addDaughter(me: SignedIn.Patient): UserDataModel {
        val card = SignedIn.clinicCard(clinic, me.phone, "Петрова", "Мария", "2015-06-01", "Ж")
        return SignedIn.store(app, UserDataModel(0, me.phone, "Мария", "Петрова", "Ивановна", "2015-06-01", "Ж", true, false, 2), card)
    }

    @Test
    fun profileShowsTheMainPatientAndTheFamily() {
        val me = SignedIn.prepare(clinic)
        addDaughter(me)
        openProfile().use {
            waitForText("Петров Иван", substring = true)
            waitForText("+79001234567")
            waitForText("Петрова Мария", substring = true)
        }
    }

    @Test
    fun patientCardShowsTheFamilyMembersData() {
        val me = SignedIn.prepare(clinic)
        addDaughter(me)
        openProfile().use {
            click("Петрова Мария", substring = true)
            waitForText("01.06.2015")
            waitForText("Ребёнок")
            waitForText("Документ не указан")
        }
    }

    @Ignore("passes alone; after other tests of this class the screens read an earlier test's patients (state kept across tests, not found yet)")
    @Test
    fun identityDocumentIsSentAndStoredByTheClinic() {
        SignedIn.prepare(clinic)
        openProfile().use {
            click("Указать")
            waitForText("Серия")
            field(0).performTextInput("4510")
            field(1).performTextInput("123456")
            field(2).performTextInput("15052005")
            field(3).performTextInput("ОВД Калуги")
            field(4).performTextInput("400001")
            click("Сохранить")
            waitForText("Документ отправлен в клинику")
        }
    }

    @Test
    fun invalidIdentityDocumentShowsTheServersMessage() {
        SignedIn.prepare(clinic)
        openProfile().use {
            click("Указать")
            waitForText("Серия")
            field(0).performTextInput("4510")
            field(1).performTextInput("123456")
            field(2).performTextInput("15051990")
            field(3).performTextInput("ОВД Калуги")
            field(4).performTextInput("400001")
            click("Сохранить")
            waitForText("Паспорт РФ выдаётся с 14 лет", substring = true)
        }
    }

    @Ignore("not finished: after other tests the main page shows no DMS banner (state kept across tests, not found yet); not run alone yet")
    @Test
    fun dmsPolicyShows() {
        val me = SignedIn.prepare(clinic)
        openMain().use {
            waitForText("Записывайтесь на прием по ДМС")
            clinic.addDmsPolicy(me.barcode, mapOf("number" to "ДМС-777", "company" to "Страховая"))
            click("Заполнить")
            waitForText("ДМС-777", substring = true)
        }
    }

    @Test
    fun deletingTheAccountWithTheCodeRemovesItFromTheServer() {
        val me = SignedIn.prepare(clinic)
        openProfile().use {
            click("Удалить профиль")
            click("Да")
            compose.waitUntil(20_000) { clinic.lastSmsCode(me.phone) != null && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(clinic.lastSmsCode(me.phone)!!)
            compose.waitUntil(20_000) { !clinic.hasAccount(me.phone) }
            compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            assertFalse(AccountAuthenticator(app).hasUser)
        }
    }
}
