/*
 * Runs the tax certificate screens of MainActivity end to end under Robolectric, on a fixed
 * 411×914 dp screen, against the test clinic server. openTaxCertificates launches the activity,
 * opens the screen from the drawer and waits for the empty-list text, and every test starts from
 * there. The tests differ in whether the payer already has an accepted identity document: without
 * one, the request first leads to the document form. Tests that wait on the periodic action loop
 * call SignedIn.testWorkManager before anything else. They then allow up to 60 s, because delivery
 * depends on the loop's next poll.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.waitForText

/** Tax deduction certificates, from the drawer through the request to the certificate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class TaxCertsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    /**
     * Resolved on each use, so it always refers to the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val clinic get() = server.server!!

    /** Taps through the click action: drawer items are off screen while the drawer is closed. */
    private fun tap(text: String, substring: Boolean = false) {
        compose.waitForText(text, substring = substring)
        // The same text can sit on several nodes, so the last one found is clicked. The preceding
        // waitForText guarantees the list is not empty, so the index -1 cannot occur.
        compose.onAllNodes(hasText(text, substring)).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        // Lets recomposition settle, so the next lookup sees the screen the click leads to.
        compose.waitForIdle()
    }

    /**
     * The caller closes the scenario with use, so the activity is torn down even when an assertion
     * fails.
     */
    private fun openTaxCertificates(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            tap("Справки для налогового вычета")
            compose.waitForText("Нет справок за выбранный период")
        }

    @Test
    fun certificateIsRequestedListedAndOpensOnceReady() {
        SignedIn.testWorkManager(app)
        val me = SignedIn.prepare(clinic)
        // With the payer's document already accepted, the request is sent straight away and no
        // document is asked for. The next test relies on the opposite case.
        SignedIn.storeAcceptedPassport(app, me.user.PatientId)
        openTaxCertificates().use {
            tap("Оформить справку")
            compose.waitForText("Оформление справки для ФНС")
            tap("Оформить")
            compose.waitForText("Справка запрошена")
            // the certificate comes with the next poll of the action loop (every 30 s); once downloaded
            // the row carries its title
            val title = "Справка для налогового вычета за"
            compose.waitUntil(60_000) {
                // The network must be reported up as well as the row being present. Otherwise the
                // wait could end on a row whose file has not yet been fetched.
                SignedIn.networkUp(app) && compose.onAllNodes(hasText(title, substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onAllNodes(hasText(title, substring = true))[0].performClick()
            // "Сохранить" appears only once the downloaded certificate has opened.
            compose.waitForText("Сохранить")
        }
    }

    @Test
    fun requestWithoutThePayersDocumentAsksForItFirst() {
        // No document is stored for the patient, so pressing "Оформить" must first ask for one.
        SignedIn.prepare(clinic)
        openTaxCertificates().use {
            tap("Оформить справку")
            tap("Оформить")
            compose.waitForText("удостоверяющем личность налогоплательщика", substring = true)
            tap("Ввести документ, удостоверяющий личность налогоплательщика")
            compose.waitForText("Серия")
        }
    }

    @Test
    fun requestIsSentOnceTheDocumentIsAcceptedAndTheListShowsIt() {
        SignedIn.testWorkManager(app)
        val me = SignedIn.prepare(clinic)
        openTaxCertificates().use {
            tap("Оформить справку")
            tap("Оформить")
            tap("Ввести документ, удостоверяющий личность налогоплательщика")
            compose.waitForText("Серия")
            // the request form has left: its e-mail field is no longer among the text fields
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Выберите налогоплательщика")).fetchSemanticsNodes().isEmpty() }
            // The fields are filled by position, so this list must follow the order of the
            // editable fields on the form. The date and the code are typed as bare digits, with no
            // separators.
            listOf("4510", "123456", "15052005", "ОВД Калуги", "400001").forEachIndexed { i, text ->
                compose.onAllNodes(hasSetTextAction())[i].performTextInput(text)
            }
            tap("Сохранить")
            compose.waitForText("Документ отправлен в клинику")
            // the clinic accepts the document with the next poll of the action loop (every 30 s); the request
            // is then sent by itself and the list shows it
            compose.waitUntil(60_000) {
                SignedIn.networkUp(app) && compose.onAllNodes(hasText("Справка запрошена")).fetchSemanticsNodes().isNotEmpty()
            }
            compose.waitForIdle()
            // Exactly one request was stored once the document was accepted, so the automatic send
            // did not repeat.
            assertEquals(1, DBHelper(app).getTaxationForUser(me.user.PatientId).size)
            // hasText matches the whole text here, so "Оформить справку" is not counted. No exact
            // "Оформить" node means the request form has closed.
            assertEquals(0, compose.onAllNodes(hasText("Оформить")).fetchSemanticsNodes().size)
            assertEquals(0, compose.onAllNodes(hasText("Запрос на корректировку", substring = true)).fetchSemanticsNodes().size)
        }
    }
}
