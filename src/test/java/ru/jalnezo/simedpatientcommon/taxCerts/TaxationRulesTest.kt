/*
 * Tests the tax certificate rules without the UI by calling TaxationRequestViewModel,
 * TaxationListViewModel and GetTaxationActionHandler directly. request() stores a certificate in
 * Sent status, as though it had already been sent to the clinic. answer() builds the clinic's
 * reply: a get_taxation_response action with the same GUID and a JSON body. The handler applies
 * that reply to the stored row, and the test then reads the row back through DBHelper. waitFor
 * polls the main looper for model state that settles asynchronously.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.simedpatientcommon.core.actions.handlers.GetTaxationActionHandler
import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.ServerRule

/** The rules under the tax certificate job: what a request needs, what the clinic's answer does, which years are offered. */
@RunWith(RobolectricTestRunner::class)
class TaxationRulesTest {
    @get:Rule
    val server = ServerRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val clinic get() = server.server!!
    /**
     * Read once per test instance from the default calendar. All year expectations are relative to
     * it.
     */
    private val thisYear = Calendar.getInstance().get(Calendar.YEAR)

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "$what: not reached" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * The order type is derived from the year through TaxationOrderType.getByYear, so a request
     * stored for another year gets that year's type.
     */
    private fun request(guid: String, patientId: Int, year: Int = thisYear) = DBHelper(app).addTaxation(
        TaxCertificate(guid, patientId, year, TaxationOrderType.getByYear(year), ActionStatus.Sent, "Петров Иван Петрович", "1985-04-12", 1L))

    /**
     * The action's GUID equals the stored certificate's guid, which is how the handler finds the
     * request being answered.
     */
    private fun answer(guid: String, barcode: String, data: String) = PatientAction().apply {
        ActionGUID = guid
        ActionType = PatientActionType.get_taxation_response.patientActionTypeCode
        Data = data
        Barcode = barcode
        ActionSourceData = ActionSourceData().apply { ClinicId = 1; Barcode = barcode; Phone = "9001234567" }
    }

    @Test
    fun requestAsksForTheDocumentOfWhoeverLacksItAndAPayerWithTheInnNeedsNone() {
        val me = SignedIn.prepare(clinic)
        SignedIn.storeAcceptedPassport(app, me.user.PatientId)
        val card = SignedIn.clinicCard(clinic, me.phone, "Петрова", "Мария", "2015-06-01", "Ж")
        val daughter = SignedIn.store(app, UserDataModel(0, me.phone, "Мария", "Петрова", "Ивановна", "2015-06-01", "Ж", true, false, 1), card)
        // Only the access matters: the returned actions model is discarded, and the access happens
        // before the request view model is built.
        ApplicationDataManager.getInstance(app).actionsModel
        val model = TaxationRequestViewModel(app)
        // reset supplies the year. The last test shows that a request without it fails.
        model.reset(thisYear)

        // the payer has his document, the patient has none: her document is asked for
        model.setPatient(daughter)
        model.requestCertificate()
        // setIdForUser holds the id of the patient whose document is missing, here the daughter. 0
        // means none is asked for.
        assertEquals(daughter.PatientId, model.setIdForUser.value)
        // The payer already has an accepted passport, so no payer document is requested.
        assertFalse(model.setIdForPayer.value)

        // a payer the app does not know, with his INN instead of a document, for a patient with hers
        model.hideSetIdDocDialog()
        model.setPatient(me.user)
        // A payer who is not in the app, with no document of his own. The INN set next stands in
        // for it.
        model.setPayer(UserDataModel(0, me.phone, "Ольга", "Петрова", "Сергеевна", "1960-02-03", "Ж", false, false, 3))
        model.setPayerInn("402800112233")
        model.requestCertificate()
        assertEquals(0, model.setIdForUser.value)
        // status stays null until the request has been answered, so waiting on non-null catches
        // the end of the call.
        waitFor("request answered") { model.status.value != null }
        assertEquals(ActionStatus.Success, model.status.value)
        // the same request again is refused while the first one waits, on the form it was sent from
        assertTrue(model.hasActiveRequest.value)
    }

    @Test
    fun clinicsAnswerDecidesWhatBecomesOfTheRequest() {
        SignedIn.testWorkManager(app)
        val me = SignedIn.prepare(clinic)
        val db = DBHelper(app)
        val handler = GetTaxationActionHandler(app)
        request("refused", me.user.PatientId)
        request("refused-by-code", me.user.PatientId)
        request("nothing-new", me.user.PatientId)
        request("ready", me.user.PatientId)

        handler.handle(answer("refused", me.barcode,
            """{"success":false,"error":"Отсутствуют оказанные услуги","errorCode":2,"items":[],"payerFIO":"","sum":0}"""))
        handler.handle(answer("refused-by-code", me.barcode,
            """{"success":false,"error":null,"errorCode":3,"items":[],"payerFIO":"","sum":0}"""))
        // A success reply with no items deletes the request, as the containsKey check below
        // confirms.
        handler.handle(answer("nothing-new", me.barcode, """{"success":true,"errorCode":0,"items":[],"payerFIO":"","sum":0}"""))
        handler.handle(answer("ready", me.barcode,
            """{"success":true,"errorCode":0,"payerFIO":"ПЕТРОВ ИВАН ПЕТРОВИЧ","sum":1500.5,"items":[{"guid":"doc-1","name":"Справка","fileName":"tax.pdf","hash":"h"}]}"""))

        val byGuid = db.getTaxationForUser(me.user.PatientId).associateBy { it.guid }
        assertEquals(ActionStatus.Error to "Отсутствуют оказанные услуги", byGuid["refused"]!!.let { it.status to it.error })
        assertEquals(ActionStatus.Error to "Отклонено оператором", byGuid["refused-by-code"]!!.let { it.status to it.error })
        assertFalse(byGuid.containsKey("nothing-new"))
        val ready = byGuid["ready"]!!
        assertEquals(ActionStatus.Success, ready.status)
        assertEquals("ПЕТРОВ ИВАН ПЕТРОВИЧ", ready.payerFIO)
        // The sum is stored as a Float. 1500.5 is exact in binary, so plain equality holds.
        assertEquals(1500.5f, ready.sum)
        assertEquals("doc-1", ready.file?.documentGUID)
    }

    @Test
    fun listOffersTheYearsOfStoredCertificatesAndOpensOnTheYearOfTheCertificateAskedFor() {
        val me = SignedIn.prepare(clinic)
        // The only stored years are thisYear - 6 and thisYear.
        request("old", me.user.PatientId, thisYear - 6)
        request("new", me.user.PatientId, thisYear)
        val model = TaxationListViewModel(app)

        model.setUser(me.user)
        waitFor("list loaded") { !model.isLoading.value }
        // The list offers the last four years plus any older year that has a stored certificate,
        // in ascending order. Taking Y as thisYear: Y-6, then Y-3, Y-2, Y-1, Y. Y-5 and Y-4 are
        // left out because nothing is stored for them.
        assertEquals(listOf(thisYear - 6, thisYear - 3, thisYear - 2, thisYear - 1, thisYear), model.availableYears.value)
        // With no certificate asked for, the list opens on the current year and shows only that
        // year's certificates.
        assertEquals(thisYear, model.year.value)
        assertEquals(listOf("new"), model.taxation.value.map { it.guid })

        // a notification about the old certificate opens the list on its year
        model.setCurrentCert("old")
        // setUser is called again so the list reloads and picks the year of the certificate set
        // just before.
        model.setUser(me.user)
        waitFor("year switched") { model.year.value == thisYear - 6 }
        assertEquals(listOf("old"), model.taxation.value.map { it.guid })
    }

    @Test
    fun requestWithoutAYearReportsAnError() {
        SignedIn.prepare(clinic)
        ApplicationDataManager.getInstance(app).actionsModel
        val model = TaxationRequestViewModel(app)
        // With no reset, no year is set, so the request fails at once. The status is checked
        // without waiting.
        model.requestCertificate()
        assertEquals(ActionStatus.Error, model.status.value)
    }
}
