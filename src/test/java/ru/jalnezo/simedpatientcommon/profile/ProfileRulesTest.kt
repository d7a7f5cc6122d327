/*
 * Drives the profile view models and the date validator against the test clinic server from
 * ServerRule. Each test sets up a signed-in account with SignedIn, stores any family members in
 * the local database, and then calls one view model. Because the view models finish their work
 * asynchronously, waitFor keeps polling until the model's state shows the result. Each test then
 * checks that result on the model and again in DBHelper's tables, so a change must hold in both
 * places. The date test uses neither the server nor the database.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import android.content.ContentValues
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.database.DBContract
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/** The rules under the profile jobs: who stays active, what a refused identity document leaves. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @get:Rule
    val server = ServerRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Throws NullPointerException if the rule holds no server when a test reads it.
     */
    private val clinic get() = server.server!!

    /**
     * Runs the condition again and again for up to 20 s of wall-clock time. Each round idles the
     * Robolectric main looper, so work posted to the main thread runs, and then sleeps 50 ms. When
     * time runs out, check throws IllegalStateException with the message "<what>: not reached".
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "$what: not reached" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun removingTheActiveFamilyMemberMakesTheMainPatientActiveAgain() {
        val me = SignedIn.prepare(clinic)
        val card = SignedIn.clinicCard(clinic, me.phone, "Петрова", "Мария", "2015-06-01", "Ж")
        // Stores the daughter linked to the clinic card just created, under the same phone as the
        // signed-in account, so the account has two patients.
        val daughter = SignedIn.store(app, UserDataModel(0, me.phone, "Мария", "Петрова", "Ивановна", "2015-06-01", "Ж", true, false, 1), card)
        val model = UserDataViewModel(app)
        // The daughter is both the active and the current user, so removing the current member
        // takes away the one that is active.
        model.setActiveUser(daughter.PatientId)
        model.setCurrentUser(daughter.PatientId)
        assertEquals(daughter.PatientId, model.activeUser.value?.PatientId)

        // The removal completes asynchronously. The users list shrinking to one entry is the
        // signal that it is done.
        model.removeCurrentFamilyMember()
        waitFor("daughter removed") { model.users.value.size == 1 }
        // The active user falls back to the main patient rather than staying empty or pointing at
        // the removed id.
        assertEquals(me.user.PatientId, model.activeUser.value?.PatientId)
        // The removal also deletes the daughter's row from the database, not only her entry in the
        // model's list.
        assertEquals(listOf(me.user.PatientId), DBHelper(app).ReadPatients().map { it.PatientId })
    }

    @Test
    fun refusedIdentityDocumentKeepsTheServersTextElseTheGenericOne() {
        val me = SignedIn.prepare(clinic)
        val model = IdentityDocumentViewModel(app)
        model.setCurrentUser(me.user.PatientId)
        val db = DBHelper(app)

        // the clinic refuses the data: its text is shown and kept
        model.setIdentityDocument(IdentityDocument(21, "", "4510", "123456", "15.05.1990", "ОВД Калуги", "400-001"), "")
        // The refusal is read from the status flow. The stored pair is checked next, and it must
        // match what the model shows.
        waitFor("refusal") { model.currentUserIdentityDocStatus.value == ActionStatus.Error }
        // The pair's first value is the stored status and its second is the stored error text. The
        // text is non-null here, as the !! on the following lines requires.
        val refusal = db.getUserIdentityDocumentStatus(me.user.PatientId)
        assertEquals(ActionStatus.Error, refusal.first)
        assertEquals(model.currentUserIdentityDocError.value, refusal.second)
        assert(refusal.second!!.contains("14 лет")) { refusal.second!! }

        // refused for another reason (a card the clinic keeps under another phone): the generic text
        SignedIn.account(clinic, "9007654321")
        // This patient is stored under the local phone, but its clinic card belongs to the other
        // phone.
        val other = SignedIn.store(app, UserDataModel(0, me.phone, "Олег", "Сидоров", "Петрович", "1980-01-01", "М", true, false, 4),
            SignedIn.clinicCard(clinic, "9007654321", "Сидоров", "Олег", "1980-01-01"))
        model.setCurrentUser(other.PatientId)
        model.setIdentityDocument(IdentityDocument(21, "", "4510", "123456", "15.05.2005", "ОВД Калуги", "400-001"), "")
        // This refusal ends as InternalError, not Error, and so takes the generic path.
        waitFor("failure") { model.currentUserIdentityDocStatus.value == ActionStatus.InternalError }
        // In the generic case the stored text is the app's own identity_doc_unknown_error string,
        // not text from the server.
        assertEquals(ActionStatus.InternalError to app.getString(R.string.identity_doc_unknown_error),
            db.getUserIdentityDocumentStatus(other.PatientId).let { it.first to it.second })
    }

    @Test
    fun aDayItsMonthLacksIsNoDateButALeapDayIs() {
        // The input is ddMMyyyy digits. 31 February does not exist, so the result is null. 2000 is
        // divisible by 400, so 29 February is valid and comes back formatted as dd.MM.yyyy.
        assertNull(DateUtils.validateDate("31022000"))
        assertEquals("29.02.2000", DateUtils.validateDate("29022000"))
    }

    @Test
    fun switchingPatientWhileThePoliciesLoadKeepsTheLaterPatientsStoredOnes() {
        val me = SignedIn.prepare(clinic)
        // The server holds policy A-1 for the main patient's barcode only.
        clinic.addDmsPolicy(me.barcode, mapOf("number" to "A-1"))
        // The daughter is stored with no clinic card, so her only policy is the B-1 row inserted
        // directly below.
        val daughter = SignedIn.store(app, UserDataModel(0, me.phone, "Мария", "Петрова", "Ивановна", "2015-06-01", "Ж", true, false, 1), null)
        DBHelper(app).writableDatabase.insert(DBContract.DMS_POLICY.TABLE_NAME, null, ContentValues().apply {
            put(DBContract.DMS_POLICY.PATIENT_ID, daughter.PatientId)
            put(DBContract.DMS_POLICY.POLICY_NUMBER, "B-1")
        })
        val model = DMSViewModel(app)
        // The second load starts before the first has finished. The first load's result, A-1, must
        // not replace the daughter's stored policy.
        model.loadDMSPolicies(me.user, me.phone)
        model.loadDMSPolicies(daughter, me.phone)
        waitFor("loading ended") { !model.isLoading.value }
        assertEquals(listOf("B-1"), model.dmsPolicies.value?.map { it.number })
    }
}
