/*
 * Creates a support ticket through the UI against the test server, follows it to its page and back
 * to the list, and checks that an empty text creates nothing. Both tests go through
 * openNewTicketDialog, which leads from the main page to the FAQ and into the new-ticket dialog
 * and returns only once the categories have loaded. They then read the server's stored tickets by
 * the patient's barcode to confirm what was sent.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.waitLooping
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects

/** Support tickets from the FAQ page: open one, see it in the list, write in it and read the clinic's answer. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class TicketsTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    /**
     * Each wait comes before the next click because the dialog and its categories appear only
     * after their requests; the last wait ensures a category is set before the caller types or
     * submits.
     */
    private fun openNewTicketDialog() {
        openFaq()
        compose.waitForText("Задать вопрос", substring = true)
        compose.onNodeWithText("Задать вопрос").performClick()
        compose.waitForText("Создание нового обращения", substring = true)
        compose.waitForText("Запись на приём", substring = true) // the first category is chosen once the categories arrive
    }


    /** The main page's bottom bar: "Помощь" opens the FAQ page. */
    private fun openFaq() {
        compose.waitForText("Помощь", substring = true)
        compose.onNodeWithText("Помощь").performClick()
    }

    @Test
    fun aTicketIsOpenedListedAndAnsweredByTheClinic() {
        val patient = SignedIn.prepare(server.server!!, phone = "79001234567", surname = "Иванова", name = "Анна", patronymic = "Сергеевна",
            birthdate = "1990-04-12", gender = "Ж", role = null, clinic = false, settings = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            openNewTicketDialog()
            // Index 1 is the dialog's second editable field, the ticket text; changing the order
            // of the dialog's fields would send this input to the wrong one.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("Не приходит СМС")
            compose.onNodeWithText("Создать").performScrollTo().performClick()
            // Creation finishes after the click, so the test waits until the server holds the
            // ticket before reading it.
            compose.waitLooping { server.server!!.tickets(patient.barcode).isNotEmpty() }
            // The stored ticket's numbers come back as doubles, so category 1 is compared as 1.0;
            // it is the first category, the one the dialog preselected.
            assertEquals(1.0, server.server!!.tickets(patient.barcode)[0]["categoryId"])
            compose.waitForText("Отправить", substring = true) // the ticket's page
            compose.onNodeWithText("Отправить").assertExists()
            Thread.sleep(2_100) // the clinic answers after its delay
            // On the ticket's page the message box is the first editable field.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("Номер +7 900 123-45-67")
            compose.onNodeWithText("Отправить").performClick()
            compose.waitForText("Номер +7 900 123-45-67", substring = true)
            compose.waitForText("зарегистрировано", substring = true)
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            // the list is reloaded after Back: wait until the ticket is in it
            compose.waitUntil(20_000) {
                // performScrollToNode throws while the reloaded list lacks the ticket; runCatching
                // turns each failed try into false, so waitUntil keeps retrying for up to 20
                // seconds.
                runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Не приходит СМС")) }.isSuccess
            }
            compose.waitForText("Мои обращения", substring = true)
        }
    }

    @Test
    fun anEmptyTicketTextIsRefused() {
        val patient = SignedIn.prepare(server.server!!, phone = "79001234567", surname = "Иванова", name = "Анна", patronymic = "Сергеевна",
            birthdate = "1990-04-12", gender = "Ж", role = null, clinic = false, settings = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            openNewTicketDialog()
            // waitForIdle lets any request from the click finish before the checks, so an empty
            // ticket list on the server means nothing was sent.
            compose.onNodeWithText("Создать").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Создание нового обращения").assertExists()
            assertTrue(server.server!!.tickets(patient.barcode).isEmpty())
        }
    }
}
