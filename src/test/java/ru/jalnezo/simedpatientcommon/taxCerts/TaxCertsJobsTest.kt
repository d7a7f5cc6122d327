package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.ServerRule

/** J35: tax deduction certificates, from the drawer through the request to the certificate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class TaxCertsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val server = ServerRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val clinic get() = server.server!!

    private fun waitForText(text: String, substring: Boolean = false, timeout: Long = 20_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not shown; screen:\n" + compose.onAllNodes(isRoot()).let { roots ->
            (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() } }, e)
    }

    /** Taps through the click action: drawer items are off screen while the drawer is closed. */
    private fun tap(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodes(hasText(text, substring)).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun openTaxCertificates(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            tap("Справки для налогового вычета")
            waitForText("Нет справок за выбранный период")
        }

    @Test
    fun certificateIsRequestedListedAndOpensOnceReady() {
        SignedIn.testWorkManager(app)
        val me = SignedIn.prepare(clinic)
        SignedIn.storeAcceptedPassport(app, me.user.PatientId)
        openTaxCertificates().use {
            tap("Оформить справку")
            waitForText("Оформление справки для ФНС")
            tap("Оформить")
            waitForText("Справка запрошена")
            // the certificate comes with the next poll of the action loop (every 30 s); once downloaded
            // the row carries its title
            val title = "Справка для налогового вычета за"
            compose.waitUntil(60_000) {
                SignedIn.networkUp(app) && compose.onAllNodes(hasText(title, substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onAllNodes(hasText(title, substring = true))[0].performClick()
            waitForText("Сохранить")
        }
    }

    @Test
    fun requestWithoutThePayersDocumentAsksForItFirst() {
        SignedIn.prepare(clinic)
        openTaxCertificates().use {
            tap("Оформить справку")
            tap("Оформить")
            waitForText("удостоверяющем личность налогоплательщика", substring = true)
            tap("Ввести документ, удостоверяющий личность налогоплательщика")
            waitForText("Серия")
        }
    }
}
