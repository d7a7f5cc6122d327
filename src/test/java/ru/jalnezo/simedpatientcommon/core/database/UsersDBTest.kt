/*
 * Tests DBHelper's patient storage: which patient is the main user and which is current, the role
 * field, each patient's cards per clinic, and how namesakes compare. Every test starts from a
 * fresh database and adds patients built by patient(), which differ only in first name and cards.
 * The first patient added is main until setMainUser picks another, and the current user falls back
 * to the main one until SelectUser picks one. Cards are looked up by clinic and barcode, or by row
 * id.
 */
package ru.jalnezo.simedpatientcommon.core.database

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * Основной и текущий пользователь, роли, карты пациентов в клиниках.
 */
@RunWith(RobolectricTestRunner::class)
class UsersDBTest {

    private lateinit var db: DBHelper

    @Before
    fun setUp() {
        db = DBHelper(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        db.close()
    }

    /**
     * All fields except the first name and the cards are fixed, so two patients built here with
     * the same name compare equal, which the namesake test relies on.
     */
    private fun patient(name: String, vararg cards: Pair<Int, String>) =
        UserDataModel(0, "79990000000", name, "Иванов", "Петрович", "1990-05-17", "муж", true, false, null).apply {
            Clinics = cards.map { (clinic, barcode) -> Clinic_PatientDataModel(0, clinic, 0, barcode) }
        }

    @Test
    fun firstPatientIsMainUntilAnotherIsChosen() {
        val owner = patient("Иван")
        db.AddPatient(owner)
        // AddPatient пишет идентификатор в переданный объект (на это опирается AuthorizationFragment)
        assertTrue(owner.PatientId > 0)
        // AddPatient also returns the stored patient, so the id can be read from its result.
        val kid = db.AddPatient(patient("Маша"))

        assertEquals(owner.PatientId, db.mainUser.PatientId)

        db.setMainUser(kid.PatientId)
        assertEquals(kid.PatientId, db.mainUser.PatientId)
        db.setMainUser(owner.PatientId)
        assertEquals(owner.PatientId, db.mainUser.PatientId)

        // Удалённый основной пользователь уступает место оставшемуся пациенту
        db.DeletePatientData(owner.PatientId)
        assertEquals(kid.PatientId, db.mainUser.PatientId)
        assertEquals(1, db.userCount)
    }

    @Test
    fun selectUserChangesOnlyTheCurrentUser() {
        val owner = db.AddPatient(patient("Иван"))
        val kid = db.AddPatient(patient("Маша"))

        // Никто не выбран: текущий - основной
        assertEquals(owner.PatientId, db.currentUser.PatientId)

        assertTrue(db.SelectUser(kid.PatientId))
        assertEquals(kid.PatientId, db.currentUser.PatientId)
        assertEquals(owner.PatientId, db.mainUser.PatientId)
        // isLastSelected marks only the selected patient; the list follows the order in which
        // patients were added.
        assertEquals(listOf(false, true), db.ReadPatients().map { it.isLastSelected })

        // An unknown id returns false and leaves the current user as it was.
        assertFalse(db.SelectUser(9999))
        assertEquals(kid.PatientId, db.currentUser.PatientId)

        // EditPatient не сбрасывает выбор текущего пациента
        db.EditPatient(db.ReadPatient(owner.PatientId).apply { Name = "Иван Иванович" })
        assertEquals(kid.PatientId, db.currentUser.PatientId)
    }

    @Test
    fun roleIsStoredForOnePatient() {
        val owner = db.AddPatient(patient("Иван"))
        val kid = db.AddPatient(patient("Маша"))

        db.setPatientRole(kid.PatientId, 2)

        assertEquals(2, db.ReadPatient(kid.PatientId).Role)
        // A patient who was never given a role reads back null, not 0.
        assertNull(db.ReadPatient(owner.PatientId).Role)
    }

    @Test
    fun barcodesAreKeptPerClinic() {
        val owner = db.AddPatient(patient("Иван", 1 to "A-100", 2 to "B-200"))
        val kid = db.AddPatient(patient("Маша", 1 to "A-101"))

        // Clinic 1 lists the cards of both patients, in the order they were added.
        assertEquals(listOf("A-100", "A-101"), db.ReadClinic_Patients(1).map { it.Barcode })
        assertEquals(listOf(owner.PatientId), db.ReadClinic_Patients(2).map { it.PatientId })

        assertEquals(kid.PatientId, db.getUserIdByBarcode(1, "A-101"))
        // Номер карты другой клиники не подходит
        assertNull(db.ReadClinic_Patient(1, "B-200"))
        assertNull(db.getUserIdByBarcode(2, "A-100"))
        assertEquals(listOf(owner.PatientId), db.ReadPatientsAtClinicId(2).map { it.PatientId })

        // Новая карта в клинике заменяет старую, карты других клиник остаются
        db.EditPatient(db.ReadPatient(owner.PatientId).apply {
            Clinics = listOf(Clinic_PatientDataModel(0, 1, PatientId, "A-900"))
        })
        // A-100 is gone from clinic 1 and the new A-900 is listed first, still before the other
        // patient's card.
        assertEquals(listOf("A-900", "A-101"), db.ReadClinic_Patients(1).map { it.Barcode })
        assertEquals("B-200", db.ReadClinic_Patient(2, "B-200").Barcode)
        // Клон пациента приходит с пустым списком карт - карты не теряются
        db.EditPatient(db.ReadPatient(owner.PatientId).clone())
        assertEquals(2, db.ReadPatient(owner.PatientId).Clinics.size)

        // Строка карты находится и по её идентификатору (ACTION.clinic_patient_id)
        val card = db.ReadClinic_Patient(2, "B-200")
        assertEquals("B-200", db.ReadClinic_Patient(card.Id).Barcode)

        db.DeletePatientData(owner.PatientId)
        // Deleting a patient removes their cards too, so only the other patient's card remains in
        // userBarcodes.
        assertNull(db.getUserIdByBarcode(2, "B-200"))
        assertEquals(listOf(kid.PatientId to "A-101"), db.userBarcodes.map { it.first to it.second })
    }

    @Test
    fun namesakesAreOnePatientOnlyWithTheSameBirthDate() {
        val ivan = patient("Иван")
        // Equality compares the date part of Birthdate: a different day or a missing date makes
        // two otherwise equal patients differ.
        assertNotEquals(ivan, patient("Иван").apply { Birthdate = "1990-05-18" })
        // the time part the server may add does not count
        assertEquals(ivan, patient("Иван").apply { Birthdate = "1990-05-17T00:00:00" })
        assertNotEquals(ivan, patient("Иван").apply { Birthdate = null })
    }
}
