/*
 * Checks the clinic messages shown behind the bell against the ClinicServer that ServerRule runs.
 * Every test starts from openListWithMessages. It signs a patient in, launches the main activity,
 * waits until NotificationsViewModel counts two unread messages, then opens the list with the
 * bell. Results are checked on both sides: the server's copy of a message, found by its title, and
 * the view model's or DBHelper's local state. The tests cover marking a message read, deleting it,
 * a deletion racing a reload, and booking from a message.
 */
package ru.jalnezo.simedpatientcommon.notifications

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.bookTherapistAtNine
import ru.jalnezo.simedpatientcommon.testing.click
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.waitLooping

/** The clinic's messages behind the top bar's bell, in the notifications list and on the message page. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class NotificationsTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    /** The unread count the top bar's bell follows (ic_unread_notify while it is above 0). */
    private fun ActivityScenario<MainActivity>.unread(): Int {
        var count = -1
        // ViewModelProvider on the activity returns the same view model the screen uses, and
        // first() takes the flow's current count. count stays -1 if the block never runs, which
        // matches no expected number.
        onActivity { count = runBlocking { ViewModelProvider(it)[NotificationsViewModel::class.java].unreadCount.first() } }
        return count
    }

    /** The bell: the clickable node furthest right in the top bar. */
    private fun clickBell() {
        val nodes = compose.onAllNodes(hasClickAction())
        val all = nodes.fetchSemanticsNodes()
        // Keeps the clickable nodes whose top is above 200 px, which places them in the top bar,
        // and clicks the one furthest right.
        nodes[all.indices.filter { all[it].boundsInRoot.top < 200f }.maxBy { all[it].boundsInRoot.left }].performClick()
    }

    private fun openListWithMessages(): Pair<SignedIn.Patient, ActivityScenario<MainActivity>> {
        val patient = SignedIn.prepare(server.server!!, phone = "79001234567", surname = "Иванова", name = "Анна", patronymic = "Сергеевна",
            birthdate = "1990-04-12", gender = "Ж", role = null, clinic = false, settings = false)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The server holds two unread messages for a new patient. The bell is clicked only after
        // both are counted.
        compose.waitLooping { scenario.unread() == 2 }
        clickBell()
        compose.waitForText("Добро пожаловать в «Гармонию»", substring = true)
        compose.waitForText("Оцените приём", substring = true)
        return patient to scenario
    }

    /**
     * Returns null once the server no longer holds a message with that title for the patient's
     * barcode.
     */
    private fun serverMessage(patient: SignedIn.Patient, title: String) =
        server.server!!.messages(patient.barcode).firstOrNull { it["title"] == title }

    @Test
    fun topBarCountsTheUnreadMessagesAndItsBellListsTheServersMessages() {
        // The test passes if the list opens with both messages. The scenario is then closed.
        openListWithMessages().second.close()
    }

    @Test
    fun openingAMessageMarksItReadAndItsActionOpensTheVisits() {
        val (patient, scenario) = openListWithMessages()
        scenario.use {
            compose.onNodeWithText("Оцените приём").performClick()
            compose.waitForText("Поставьте оценку", substring = true)
            // Opening the message sends the read mark. First the server's readed flag changes,
            // then the local count drops from 2 to 1.
            compose.waitLooping { serverMessage(patient, "Оцените приём")?.get("readed") == true }
            compose.waitLooping { it.unread() == 1 }
            compose.onNodeWithText("Оценить приём").performClick()
            compose.waitForText("Мои посещения", substring = true)
        }
    }

    @Test
    fun deletingAMessageRemovesItOnTheServer() {
        val (patient, scenario) = openListWithMessages()
        scenario.use {
            compose.onNodeWithText("Добро пожаловать в «Гармонию»").performClick()
            compose.onNodeWithContentDescription("delete").performClick()
            // The deletion has to reach the server and also remove the message from the list.
            compose.waitLooping { serverMessage(patient, "Добро пожаловать в «Гармонию»") == null }
            compose.waitLooping { compose.onAllNodes(hasText("Добро пожаловать в «Гармонию»")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aMessageDeletedWhileTheListLoadsIsNotStoredAgain() {
        val (patient, scenario) = openListWithMessages()
        scenario.use {
            lateinit var model: NotificationsViewModel
            var remoteId = 0
            it.onActivity { activity ->
                model = ViewModelProvider(activity)[NotificationsViewModel::class.java]
                val welcome = model.notifications.value.first { n -> n.title == "Добро пожаловать в «Гармонию»" }
                remoteId = welcome.remoteMessageId
                // the fetch is answered before the removal is sent (one AsyncTask at a time), and handled after the deletion here
                model.loadAllNotifications()
                model.deleteNotification(welcome.notificationId)
                // Blocks the activity's thread, polling every 10 ms, until the local row is gone.
                // This ensures the deletion is applied before the fetch's answer is handled.
                while (DBHelper(activity).ReadNotification(welcome.notificationId) != null) Thread.sleep(10)
            }
            compose.waitLooping { serverMessage(patient, "Добро пожаловать в «Гармонию»") == null }
            compose.waitLooping {
                // Passes only when loading has finished and neither the database nor the model's
                // list holds a row with the deleted message's remote id. In other words, the late
                // answer did not bring the message back.
                !model.isLoading.value && DBHelper(ApplicationProvider.getApplicationContext()).ReadNotificationsAtRemoteMessageId(remoteId).isEmpty() &&
                    model.notifications.value.none { n -> n.remoteMessageId == remoteId }
            }
        }
    }

    @Test
    fun aMessageThatOffersBookingBooksAndReportsTheRecordWithIt() {
        val (patient, scenario) = openListWithMessages()
        scenario.use {
            compose.onNodeWithText("Добро пожаловать в «Гармонию»").performClick()
            compose.click("Записаться на приём")
            val idr = compose.bookTherapistAtNine(server.server!!, patient.barcode)
            // The server's map holds the id as a Double, so it is cast before the expected event
            // is built.
            val messageId = (serverMessage(patient, "Добро пожаловать в «Гармонию»")!!["id"] as Double).toInt()
            // The booking made from the message must be reported to the server with that message's
            // id, the record id returned by bookTherapistAtNine and the patient's barcode.
            compose.waitLooping { server.server!!.events().contains("recordFromMessage messageId=$messageId idr=$idr barcode=${patient.barcode}") }
        }
    }
}
