/*
 * Robolectric tests of the patient's visits against the test server. The tests book visits
 * themselves over HTTP through approvedVisit, then launch the main activity and check the list,
 * details, cancelling, reviews, the review push and paying later. Records are read back from the
 * server by barcode or by the GUID the booking returned, with JSON numbers as Doubles. Some checks
 * wait on the app's periodic action polling, which is why those waits are long. The last test
 * drives UserConsentViewModel directly to check that a new order drops the former payment.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.waitLooping
import ru.jalnezo.simedpatientcommon.testing.click
import ru.jalnezo.simedpatientcommon.testing.finishLoadedWebPages
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects

/** The user's visits from the server: list (and the main page's next visit), details, cancel (allowed and too close), review of a past visit (from the list and from the review push), its extract in the medical documents; a visit paid later from the list. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class VisitsTest {
    @get:Rule val compose = createEmptyComposeRule(effectContext = MainThreadEffects)
    @get:Rule val server = ServerRule()
    /**
     * Each test prepares the patient before launching, so the app opens signed in.
     */
    private fun signIn() = SignedIn.prepare(server.server!!, patronymic = "Сергеевич", birthdate = "1985-03-12", role = null, pin = "1111")

    /**
     * Sends a GET when body is empty, otherwise a POST with a JSON body. Any status other than 200
     * fails the test; the answer's text is returned.
     */
    private fun post(path: String, body: String): String {
        val c = URL(server.server!!.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = if (body.isEmpty()) "GET" else "POST"
        if (body.isNotEmpty()) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        assertEquals(200, c.responseCode)
        return c.inputStream.reader().readText()
    }

    /**
     * The test's own calls, as the app books: a confirmed visit of worker 11 (therapist) at branch 1, 10:00 on the
     * first working day from tomorrow, with the first-visit service; returned once the clinic has approved it. Or
     * of another [worker] at [time] from day [from], returned while it waits for the approval ([approve] false, 5 s).
     */
    private fun approvedVisit(p: SignedIn.Patient, worker: Int = 11, time: String = "10:00-10:30", from: Long = 1L, approve: Boolean = true): String {
        // Tries seven consecutive day offsets starting at from, lazily: the sequence stops at the
        // first answer containing success true, so later days are never posted. If none succeeds,
        // first throws NoSuchElementException. For example, with from 1, offsets 1 to 7 are tried
        // in order.
        val created = (from..from + 6).asSequence().map { d ->
            post("api/Web/createRecordMobile", """{"medorganizationId":1,"doctorId":1,"branchId":1,"workerId":$worker,""" +
                """"dateStart":"${LocalDate.now().plusDays(d)}","timeStart":"$time","barcode":"${p.barcode}",""" +
                """"phone":"${p.phone}","isRemote":false,"servicesString":[{"position":0,"id":101,"count":1,"price":1800}]}""")
        }.first { it.contains("\"success\":true") }
        // The record id and GUID are cut from the answer's JSON text by regex; !! fails the test
        // if either is missing.
        val idr = Regex("\"idr\":(\\d+)").find(created)!!.groupValues[1]
        val guid = Regex("\"guid\":\"([^\"]+)\"").find(created)!!.groupValues[1]
        // Confirms the record by its id; the server must answer with the text 1.
        assertEquals("1", post("api/Web/confirmationMobile/1/$idr", "").trim())
        // 5.5 s is over the 5 s approval delay, leaving a margin before the app reads the record.
        if (approve) Thread.sleep(5_500) // approveDelayMillis
        return guid
    }

    /**
     * Returns the record with that GUID; single fails if there is none or more than one.
     */
    private fun visit(p: SignedIn.Patient, guid: String) = server.server!!.records(p.barcode).single { it["internetEntryGUID"] == guid }

    /**
     * Opens the visits from the main page and waits until the list page is shown.
     */
    private fun openVisits() {
        compose.click("Мои записи")
        compose.waitForText("Мои посещения")
    }

    @Test
    fun theListShowsUpcomingAndPastVisitsFromTheServer() {
        val p = signIn()
        approvedVisit(p)
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.waitForText("Предстоящие посещения")
            compose.waitForText("Соколова Елена Викторовна")
            compose.waitForText("1800.00 ₽")
            compose.waitForText("История")
            // a visit the clinic's records already had (its protocol)
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Протокол приёма"))
            compose.waitForText("Протокол приёма")
        }
    }

    @Test
    fun theMainPagesNextVisitOpensItsDetailsInTheVisits() {
        val p = signIn()
        // The first visit's date, parsed from the server's ISO date string.
        val next = LocalDate.parse(visit(p, approvedVisit(p))["date"] as String)
        // a later visit (Морозов, 15:00) still waiting for the clinic: the first card stays the nearest one
        approvedVisit(p, worker = 12, time = "15:00-15:30", from = next.toEpochDay() - LocalDate.now().toEpochDay() + 1, approve = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The main page's next-visit card shows the specialty together with the doctor's name.
            compose.click("Терапевт Соколова Елена Викторовна")
            compose.click("К записи")
            compose.waitForText("Отменить запись")
            compose.waitForText("Приём терапевта первичный")
        }
    }

    @Test
    fun detailsShowTheVisitAndCancellingItCancelsItOnTheServer() {
        val p = signIn()
        val guid = approvedVisit(p)
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.click("Соколова Елена Викторовна")
            compose.waitForText("Отменить запись")
            compose.waitForText("Терапевт")
            compose.waitForText("Гармония на Кирова")
            compose.waitForText("10:00-10:30", substring = true)
            compose.waitForText("Приём терапевта первичный")
            compose.waitForText("Итого: 1800.00 ₽")
            compose.click("Отменить запись")
            compose.click("ДА")
            // The record's state must reach 3.0 on the server. waitLooping keeps the main looper
            // running meanwhile.
            compose.waitLooping(45_000) { visit(p, guid)["internetRecordState"] == 3.0 } // the app polls actions every 30 s
            // the list, opened again, has it no more among the upcoming visits
            compose.click("Главная")
            openVisits()
            compose.waitForText("Запись отменена")
            // No upcoming section is left, because the only upcoming visit was cancelled.
            assertTrue(compose.onAllNodes(hasText("Предстоящие посещения")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun cancellingAVisitTooCloseIsRefusedWithTheDialog() {
        val p = signIn()
        val guid = approvedVisit(p)
        // Moving the visit to one hour from now puts it inside the window where cancelling is
        // refused; the move must succeed.
        assertTrue(server.server!!.moveRecord(guid, LocalDateTime.now().plusHours(1)))
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.click("Соколова Елена Викторовна")
            compose.click("Отменить запись")
            compose.waitForText("Отменить запись позднее, чем за 2 часа до приема", substring = true)
            // No confirmation dialog appears: the refusal takes its place.
            assertTrue(compose.onAllNodes(hasText("ДА")).fetchSemanticsNodes().isEmpty())
            // The server record is untouched: its state is still 1.0 and no cancellation is in
            // progress.
            assertEquals(1.0, visit(p, guid)["internetRecordState"])
            assertFalse(visit(p, guid)["processOfCancellation"] as Boolean)
        }
    }

    @Test
    fun aPastVisitIsRatedWithTextAndTheReviewIsStored() {
        val p = signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.click("Протокол приёма")
            compose.waitForText("Оценка посещения:")
            // the fifth star of the rating row
            val star = hasClickAction().and(hasParent(hasScrollAction())).and(SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            // Waiting for all five stars makes sure index 4, the fifth, exists.
            compose.waitUntil(10_000) { compose.onAllNodes(star).fetchSemanticsNodes().size == 5 }
            compose.onAllNodes(star)[4].performSemanticsAction(SemanticsActions.OnClick)
            compose.onNode(hasSetTextAction()).performTextInput("Внимательный врач")
            compose.click("Отправить")
            // The review goes over the network, so the server is polled until a record carries
            // one.
            compose.waitLooping(10_000) { server.server!!.records(p.barcode).any { it["review"] != null } }
            val review = server.server!!.records(p.barcode).single { it["review"] != null }["review"] as Map<*, *>
            // A rating of 5.0 matches the fifth star.
            assertEquals(5.0, review["rating"])
            assertEquals("Внимательный врач", review["review"])
            // the page thanks the user and closes
            compose.waitLooping { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Сообщение отправлено. Спасибо за обратную связь.", ShadowToast.getTextOfLatestToast())
            compose.waitForText("Мои посещения")
        }
    }

    @Test
    fun aPastVisitsExtractOpensItInTheMedicalDocuments() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.click("Протокол приёма")
            compose.click("Показать выписку")
            compose.waitForText("Документов: 0 из 1")
        }
    }

    @Test
    fun aReviewPushAsksForTheRatingAndOpensThePastVisit() {
        val p = signIn()
        // Uses the first of the patient's records that has a docId; its date and time are what the
        // opened page must show.
        val past = server.server!!.records(p.barcode).first { it["docId"] != null }
        // The intent carries the extras of a review push: target type, the document id as a
        // string, and the card barcode.
        val push = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("target_type", "103").putExtra("DOC_ID", (past["docId"] as Double).toInt().toString())
            .putExtra("clientCard", p.barcode)
        ActivityScenario.launch<MainActivity>(push).use {
            compose.waitForText("Ваше мнение важно!")
            compose.click("ДА")
            compose.waitForText("Оценка посещения:")
            // The stored year-month-day date is split into parts and rearranged as day.month.year,
            // followed by the record's time string.
            val (y, m, d) = (past["date"] as String).split("-")
            compose.waitForText("$d.$m.$y ${past["timeString"]}")
        }
    }

    @Test
    fun aVisitToPayInTheClinicIsPaidLaterFromTheListWithTheSignedCode() {
        val p = signIn()
        val guid = approvedVisit(p)
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.click("Оплатить")
            compose.waitForText("Подписать")
            compose.finishLoadedWebPages()
            compose.click("Подписать")
            compose.waitForText("Укажите код из смс-сообщения")
            compose.onNode(hasSetTextAction()).performTextInput(server.server!!.lastSmsCode(p.phone))
            // Waits until the payment activity has been recorded as started, then takes it from
            // the record.
            compose.waitLooping(10_000) { shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null }
            val payment = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            // the order of this visit, and what the payment's end needs to sign its documents
            assertEquals(OrderPaymentActivity::class.java.name, payment.component?.className)
            assertEquals((visit(p, guid)["order"] as Map<*, *>)["paymentUrl"], payment.getStringExtra("payment_url"))
            assertEquals(guid, payment.getStringExtra("recordGUID"))
            // The signing code travels with the intent, so the payment's end can sign the
            // documents.
            assertEquals(server.server!!.lastSmsCode(p.phone), payment.getStringExtra("code"))
            // Starting the payment does not mark the visit paid on the server.
            assertFalse(visit(p, guid)["paymentStatus"] as Boolean)
        }
    }

    @Test
    fun theOrderOfAnotherVisitDropsThePaymentOfTheFormerOneAtOnce() {
        val p = signIn()
        // Visit A is at 11:00 and left unconfirmed; visit B is the default 10:00 visit, confirmed
        // before it returns.
        val a = approvedVisit(p, time = "11:00-11:30", approve = false)
        val b = approvedVisit(p)
        val consent = UserConsentViewModel(ApplicationProvider.getApplicationContext())
        consent.createReceptionOrder(p.user, a, ReceptionRecordType.Approved.type)
        // A non-null orderPayment marks A's order as loaded.
        compose.waitLooping { consent.orderPayment.value != null }
        // B's order is requested right after A's order has loaded.
        consent.createReceptionOrder(p.user, b, ReceptionRecordType.Approved.type)
        // no payment page of visit A for visit B while B's order loads
        assertNull(consent.getPaymentIntent())
        compose.waitLooping { consent.orderPayment.value != null }
        // Once B's order is in, the payment intent carries B's payment URL.
        assertEquals((visit(p, b)["order"] as Map<*, *>)["paymentUrl"], consent.getPaymentIntent()!!.getStringExtra("payment_url"))
    }
}
