/*
 * Tests how DBHelper tracks the signing of a reception's documents. Each sign request is stored
 * per reception under its action GUID, the latest request is the current one, and answers are
 * matched to requests by that GUID. getReceptionSignStatus returns a Triple of status, error text
 * and a flag; in these tests the flag is true only after a second request. The tests also cover
 * signed documents written through ReceptionRecordDocumentsDBHelper and an action dropped as not
 * found.
 */
package ru.jalnezo.simedpatientcommon.core.database

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity

/**
 * Состояние подписи документов посещения.
 */
@RunWith(RobolectricTestRunner::class)
class ReceptionSignDBTest {

    private lateinit var db: DBHelper
    private var userId = 0

    @Before
    fun setUp() {
        db = DBHelper(RuntimeEnvironment.getApplication())
        // Every test needs a stored patient with a card in clinic 1, since sign entries and
        // actions are tied to userId and activeActions reports the card's barcode.
        userId = db.AddPatient(UserDataModel("Иван", "Иванов").apply {
            Clinics = listOf(Clinic_PatientDataModel(0, 1, 0, "A-100"))
        }).PatientId
    }

    @After
    fun tearDown() {
        db.close()
    }

    /**
     * Documents are bound to a request through actionGuid; equal arguments give an equal document,
     * which lets the test look up the owner of a document it wrote earlier.
     */
    private fun signedDoc(actionGuid: String, docGuid: String) =
        ReceptionDocumentEntity(actionGuid, docGuid, "Согласие", "$docGuid.pdf", "hash-$docGuid", null as ByteArray?)

    @Test
    fun signStatusFollowsTheLatestRequest() {
        assertEquals(Triple(null, null, false), db.getReceptionSignStatus("rec-1"))
        assertNull(db.getReceptionSignedDocuments("rec-1"))

        db.addReceptionSignEntry("rec-1", "act-1", userId)
        assertEquals(Triple(ActionStatus.Sent, null, false), db.getReceptionSignStatus("rec-1"))

        // Ответ без данных знает только GUID события
        db.setReceptionSignStatusAtAction("act-1", ActionStatus.Success, null)
        // A document written for act-1 counts as signed for rec-1 because act-1 is that
        // reception's request.
        ReceptionRecordDocumentsDBHelper(db).writeDocument(signedDoc("act-1", "doc-1"))
        assertEquals(ActionStatus.Success, db.getReceptionSignStatus("rec-1").first)
        assertEquals(listOf("doc-1"), db.getReceptionSignedDocuments("rec-1").map { it.documentGUID })
        assertEquals(userId, db.getReceptionDocumentUser(signedDoc("act-1", "doc-1")))

        // Повторный запрос становится текущим
        db.addReceptionSignEntry("rec-1", "act-2", userId)
        assertEquals(Triple(ActionStatus.Sent, null, true), db.getReceptionSignStatus("rec-1"))
        // Запоздавший ответ на первый запрос не меняет состояние текущего
        db.setReceptionSignStatusAtAction("act-1", ActionStatus.Error, "old")
        assertEquals(ActionStatus.Sent, db.getReceptionSignStatus("rec-1").first)

        db.setReceptionSignStatus("rec-1", ActionStatus.Error, "Документы не подписаны")
        assertEquals(Triple(ActionStatus.Error, "Документы не подписаны", true), db.getReceptionSignStatus("rec-1"))
        // Другое посещение не затронуто
        assertEquals(Triple(null, null, false), db.getReceptionSignStatus("rec-2"))
    }

    @Test
    fun unknownActionLeavesTheRequestLost() {
        db.addAction(userId, "act-1", PatientActionType.sign_reception_document_request, "rec-1")
        db.addReceptionSignEntry("rec-1", "act-1", userId)
        // While it is unanswered, the action is listed as active with the patient's card barcode
        // and its GUID.
        assertEquals(listOf("A-100" to "act-1"), db.activeActions.map { it.first to it.second })

        db.deleteNotFoundAction("act-1")

        assertTrue(db.activeActions.isEmpty())
        assertEquals(ActionStatus.Lost, db.getReceptionSignStatus("rec-1").first)
        assertFalse(db.getReceptionSignStatus("rec-1").third)
    }
}
