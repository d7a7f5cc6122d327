/*
 * Tests DBHelper's text search over workers, specialties and services on a small fixed catalogue
 * built in setUp. Two specialties share service 777, a third has no services, and one worker holds
 * two specialties. Workers are stored with copies of their specialties that have no services and
 * are linked to them separately. Matching ignores case and treats ё as е, and in these cases
 * results come back in id order.
 */
package ru.jalnezo.simedpatientcommon.core.database

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

/**
 * Поиск работников, врачей (специальностей) и услуг по тексту.
 */
@RunWith(RobolectricTestRunner::class)
class SearchDBTest {

    private lateinit var db: DBHelper

    @Before
    fun setUp() {
        db = DBHelper(RuntimeEnvironment.getApplication())

        val therapist = doctor(10, "Терапевт", service(501, "Приём терапевта первичный"), service(777, "Забор крови"))
        val cardiologist = doctor(20, "Кардиолог", service(601, "ЭКГ"), service(777, "Забор крови"))
        db.addDoctor(therapist)
        db.addDoctor(cardiologist)
        db.addDoctor(doctor(30, "Офтальмолог"))

        addWorker(1, "Иванов", "Иван", "Петрович", therapist)
        addWorker(2, "Королёва", "Анна", "Сергеевна", cardiologist)
        addWorker(3, "Сидоров", "Пётр", "Иванович", therapist, cardiologist)
    }

    @After
    fun tearDown() {
        db.close()
    }

    private fun service(id: Int, name: String) = ServiceModel().apply { this.id = id; this.name = name }

    private fun doctor(id: Int, name: String, vararg services: ServiceModel) =
        DoctorModel(id, name, false).apply { service = services.toList() }

    /**
     * cloneNoService keeps the worker's specialties without their service lists; the links to
     * specialties are then written one at a time with addWorkerDoctor.
     */
    private fun addWorker(workerId: Int, surname: String, name: String, patronimic: String, vararg doctors: DoctorModel) {
        val worker = WorkerDataModel().apply {
            this.workerId = workerId
            this.surname = surname
            this.name = name
            this.patronimic = patronimic
            this.doctors = doctors.map { it.cloneNoService() }
        }
        db.addWorker(worker)
        doctors.forEach { db.addWorkerDoctor(workerId, it.id) }
    }

    @Test
    fun workersAreFoundByNameOrSpecialityIgnoringCase() {
        assertEquals(listOf(1, 3), db.searchWorkers("иван").map { it.workerId })
        // По специальности, по нескольким словам, "е" вместо "ё"
        assertEquals(listOf(2, 3), db.searchWorkers("КАРДИОЛОГ").map { it.workerId })
        // Several words narrow the search: each word must match by name or by specialty, so only
        // worker 3 has both.
        assertEquals(listOf(3), db.searchWorkers("сидоров терапевт").map { it.workerId })
        assertEquals(listOf(2), db.searchWorkers("королева").map { it.workerId })
        // Найденный работник приходит со своими специальностями
        assertEquals(listOf("Терапевт", "Кардиолог"), db.searchWorkers("сидоров")[0].doctors.map { it.name })
        // A lone % and blank input both return nothing, so % does not act as a wildcard and empty
        // text does not list everyone.
        assertTrue(db.searchWorkers("%").isEmpty())
        assertTrue(db.searchWorkers("  ").isEmpty())
    }

    @Test
    fun doctorsAndServicesAreFoundByName() {
        assertEquals(listOf(30), db.searchDoctors("офтальм").map { it.id })
        assertEquals(listOf(501), db.searchServices("ТЕРАПЕВТ").map { it.serviceId })

        // Услуга двух врачей найдена один раз: идентификатор услуги - ключ строки списка
        val blood = db.searchServices("кров")
        assertEquals(listOf(777), blood.map { it.serviceId })
        // The single row for 777 belongs to specialty 10, the first one added.
        assertEquals(10, blood[0].doctorId)

        // Услуги удалённого врача больше не находятся, услуги другого врача остаются
        db.removeDoctor(20)
        assertTrue(db.searchServices("экг").isEmpty())
        assertEquals(listOf(777), db.searchServices("забор").map { it.serviceId })
    }
}
