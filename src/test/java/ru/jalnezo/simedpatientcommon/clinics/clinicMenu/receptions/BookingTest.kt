/*
 * Robolectric tests of booking a visit through the wizard against the test server, launched from
 * the main activity. bookUpToConfirmation walks the shared part of the wizard up to the
 * confirmation page and waits until the server holds a dated, unpaid record. From there the tests
 * pay in the clinic, pay online after signing with an SMS code, or meet a time slot that another
 * booking took over plain HTTP. Server checks read the records the server rule keeps for the
 * patient's barcode. The last test drives two selection view models directly, with no UI.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.github.barteksc.pdfviewer.PDFView
import kotlinx.coroutines.job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionViewModel
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.click
import ru.jalnezo.simedpatientcommon.testing.finishLoadedWebPages
import ru.jalnezo.simedpatientcommon.testing.therapistsNextDay
import ru.jalnezo.simedpatientcommon.testing.waitLooping

/** Booking from the main screen through the wizard, paying online with signed documents. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class BookingTest {
    // effects resume on the main thread, as on a device: the service step's view model writes LiveData after its request
    @get:Rule val compose = createEmptyComposeRule(effectContext = MainThreadEffects)
    /**
     * Each test gets its own server. signIn prepares the patient on it before any activity
     * launches, so the app opens signed in.
     */
    @get:Rule val server = ServerRule()
    private fun signIn() = SignedIn.prepare(server.server!!, patronymic = "Сергеевич", birthdate = "1985-03-12", role = null, pin = "1111")

    /**
     * Shorthand for the shared click helper on this test's compose rule; substring matches part of
     * a node's text.
     */
    private fun click(text: String, substring: Boolean = false) = compose.click(text, substring)

    /** Main screen → doctor → specialty (Терапевт) and branch → service → worker → first free time → confirmation. */
    private fun bookUpToConfirmation(p: SignedIn.Patient) {
        click("Запись к врачу")
        click("Петров Иван Сергеевич")
        compose.waitForText("Выбор специальности", substring = true)
        compose.waitForText("Гармония на Кирова")
        click("Далее")
        // The service is matched by a substring of its text.
        click("Приём терапевта первичный", true)
        click("Далее")
        click("Понятно")
        click("Соколова Елена Викторовна")
        click("Далее")
        compose.waitForText("Выбор даты и времени", substring = true)
        // The day label to pick comes from a shared helper instead of a fixed date.
        click(therapistsNextDay())
        click("09:00")
        click("Далее")
        compose.waitForText("Подтверждение записи", substring = true)
        // The confirmation step counts as reached once the server has a record with a date and
        // paymentStatus false. The Boolean cast throws if paymentStatus is missing from a record.
        compose.waitUntil(10_000) { server.server!!.records(p.barcode).any { it["date"] != null && !(it["paymentStatus"] as Boolean) } }
    }

    /** The test's own call: another booking takes 09:00 of worker 11 at branch 1 on each of the next days. */
    private fun takeNineOClock(p: SignedIn.Patient) = (0L..13L).forEach { d ->
        val c = URL(server.server!!.baseUrl() + "api/Web/createRecordMobile").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use {
            // The JSON body is built by hand. dateStart is today plus d in ISO form, and
            // servicesString is empty because only the time slot matters here.
            it.write(("""{"medorganizationId":1,"doctorId":1,"branchId":1,"workerId":11,"dateStart":"${java.time.LocalDate.now().plusDays(d)}",""" +
                """"timeStart":"09:00-09:30","barcode":"${p.barcode}","phone":"${p.phone}","isRemote":false,"servicesString":[]}""").toByteArray())
        }
        // Reading responseCode sends the request and blocks until the answer comes.
        assertEquals(200, c.responseCode)
    }

    /**
     * Depth-first search of the view tree for the first view of the given class, root included, or
     * null.
     */
    private fun <T : android.view.View> android.view.View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    /**
     * The booked visit is the only record with internetRecordType 1.0; JSON numbers come back as
     * Double. single fails if there is no such record or more than one.
     */
    private fun newVisit(p: SignedIn.Patient) = server.server!!.records(p.barcode).single { it["internetRecordType"] == 1.0 }

    @Test
    fun bookingThroughTheScreensCreatesTheVisitOnTheServerAndInTheList() {
        val p = signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            bookUpToConfirmation(p)
            compose.waitForText("Соколова Елена Викторовна")
            // The confirmation page shows the service's price.
            compose.waitForText("1800.00 ₽")
            click("Оплатить в клинике")
            compose.waitForText("Мои посещения")
            // A visit paid in the clinic waits for the clinic's confirmation.
            compose.waitForText("Ожидает подтверждения клиникой")
            val visit = newVisit(p)
            assertEquals(11.0, visit["workerId"])
            assertEquals(1.0, visit["branchId"])
            // The stored time is a date-time string, so only its ending is compared.
            assertTrue((visit["time"] as String).endsWith("T09:00:00"))
            assertEquals("Приём терапевта первичный", (visit["services"] as List<Map<String, Any>>).single()["servName"])
        }
    }

    @Test
    fun aTimeTakenMeanwhileIsRefusedOnTheConfirmationPage() {
        val p = signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Запись к врачу")
            click("Петров Иван Сергеевич")
            compose.waitForText("Гармония на Кирова")
            click("Далее")
            click("Приём терапевта первичный", true)
            click("Далее")
            click("Понятно")
            click("Соколова Елена Викторовна")
            click("Далее")
            click(therapistsNextDay())
            click("09:00")
            // The slot is taken after it was chosen but before the step is left, so the refusal
            // comes from the confirmation step.
            takeNineOClock(p)
            click("Далее")
            compose.waitForText("Время 09:00 уже занято, выберите другое")
            // A refused time must leave no enabled online-payment button.
            assertFalse(compose.onAllNodes(hasText("Оплатить онлайн").and(isEnabled())).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun payingOnlineSignsWithTheSmsCodeOpensThePaymentPageTheVisitIsPaidOncePaidAndItsDocumentsOpen() {
        val p = signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            bookUpToConfirmation(p)
            click("Оплатить онлайн")
            compose.waitForText("Подписать")
            compose.finishLoadedWebPages()
            click("Подписать")
            compose.waitForText("Укажите код из смс-сообщения")
            // A wrong code comes first: the error must show both on the page and as a toast.
            compose.onNode(hasSetTextAction()).performTextInput("0000")
            compose.waitForText("Неверный код подтверждения")
            assertEquals("Неверный код подтверждения", ShadowToast.getTextOfLatestToast())
            // Then the right code, read from the last SMS the server sent to the patient's phone.
            compose.onNode(hasSetTextAction()).performTextInput(server.server!!.lastSmsCode(p.phone))
            compose.waitForText("Мои посещения")

            val app = ApplicationProvider.getApplicationContext<Application>()
            // Robolectric records started activities instead of running them. The next recorded
            // one must be the payment activity carrying the order's payment URL.
            val payment: Intent = shadowOf(app).nextStartedActivity
            assertEquals(OrderPaymentActivity::class.java.name, payment.component?.className)
            val order = (newVisit(p)["order"] as Map<*, *>)
            assertEquals(order["paymentUrl"], payment.getStringExtra("payment_url"))
            // The order exists, but the visit is not paid yet.
            assertFalse(newVisit(p)["paymentStatus"] as Boolean)

            // The test launches the payment activity itself from the recorded intent.
            ActivityScenario.launch<OrderPaymentActivity>(payment).use { scenario ->
                scenario.onActivity { activity ->
                    val web = activity.findViewById<WebView>(R.id.wv_browser)!!
                    assertEquals(order["paymentUrl"], shadowOf(web).lastLoadedUrl)
                    // The server must find the order by its number and mark it paid. The number
                    // arrives as a Double and is turned into an Int first.
                    assertTrue(server.server!!.markOrderPaid((order["orderNumber"] as Double).toInt()))
                    // the browser's part: the page of a paid order moves on to its success address
                    val success = "${order["paymentUrl"]}/success"
                    // The success address must answer 200 before the web view is sent there.
                    assertEquals(200, (URL(success).openConnection() as HttpURLConnection).responseCode)
                    // Makes the shadow web view run the client's page-load callbacks as successful
                    // loads, so the following loadUrl reaches the app's handling.
                    shadowOf(web).performSuccessfulPageLoadClientCallbacks()
                    web.loadUrl(success)
                }
            }
            // the payment's end signs the visit's documents with the code
            compose.waitUntil(45_000) { server.server!!.documents(p.barcode).isNotEmpty() } // the app polls actions every 30 s
            // By now the visit must be paid on the server.
            assertTrue(newVisit(p)["paymentStatus"] as Boolean)
            // the visits, opened again, show it paid
            click("Главная")
            click("Мои записи")
            // The paid mark is part of the price text in the list.
            compose.waitForText("1800.00 ₽ — оплачено")
            // the visit's signed documents are listed and open
            click("1800.00 ₽ — оплачено")
            // orderNumber comes as a Double from JSON, so it is turned into an Int before building
            // the invoice text.
            compose.waitForText("Счёт №${order["orderNumber"].let { n -> (n as Double).toInt() }}", substring = true)
            click("Электронные документы")
            click("Согласие на обработку персональных данных")
            compose.waitForText("Сохранить")
            compose.waitForIdle()
            // The signed document opened in a PDF view inside the activity's view tree.
            it.onActivity { a -> assertTrue(a.window.decorView.find(PDFView::class.java) != null) }
        }
    }

    @Test
    fun aLoadOfSpecialtiesOrWorkersStartedDuringTheFirstEndsWithTheListAndNoError() {
        signIn()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both view models are built directly with the application, with no activity or UI.
        val doctors = DoctorSelectionViewModel(app)
        val workers = WorkerSelectionViewModel(app)
        // the steps load again (online toggle, step entered again) while their first load runs
        repeat(2) { doctors.loadDoctors(1, 0, 1, null, null); workers.loadWorkers(1, 1, 1, 1) }
        // both loads back, the cancelled one too
        compose.waitLooping { listOf(doctors, workers).all { it.viewModelScope.coroutineContext.job.children.none() } }
        // The cancelled first load must not leave an error, and the second load must leave each
        // list filled.
        assertNull(doctors.doctorsError.value)
        assertTrue(doctors.doctors.value.isNotEmpty())
        assertNull(workers.error.value)
        assertTrue(workers.workers.value.isNotEmpty())
    }
}
