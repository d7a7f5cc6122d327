/*
 * Walks through the doctors section of the main activity using the base class's launchMain and its
 * tap, waitFor and gone helpers. The list loads, the specialty filter narrows it, a doctor's card
 * opens, and booking from that card starts the reception wizard with the doctor preselected. The
 * screen qualifier gives a tall window for the whole walk.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.testing.MainActivityTestBase
import ru.jalnezo.simedpatientcommon.testing.click

/** The doctors list, its specialty filter, a doctor's card and booking with that doctor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class WorkersJobTest : MainActivityTestBase() {

    @Test
    fun listFilterCardAndBookingWithTheDoctor() = launchMain { scenario ->
        tap("Врачи")
        waitFor("Соколова Елена Викторовна")
        waitFor("Белова Ирина Сергеевна")
        // the picker opens once the server's list has come (the stored list shows before it)
        compose.click("Все специальности")
        tap("Кардиолог")
        // After filtering by specialty, a doctor seen in the unfiltered list must be gone.
        gone("Соколова Елена Викторовна")
        tap("Морозов Алексей Игоревич")
        // the card, with the nearest free day the list brought
        waitFor("Первая квалификационная категория")
        waitFor("Ближайшая запись на", substring = true)
        tap("Записаться на приём")
        tap("Иванов Иван Петрович")
        waitFor("Записаться к врачу")
        waitFor("Выбор услуги", substring = true)
        // The wizard's view model is fetched through the activity's own ViewModelProvider, so it
        // is the instance the screens wrote into. Its predefined worker and doctor ids show that
        // the chosen doctor was passed on.
        scenario.onActivity {
            val record = ViewModelProvider(it)[ReceptionRecordViewModel::class.java]
            assertEquals(12, record.predefinedValues.workerId)
            assertEquals(3, record.predefinedValues.doctorId)
        }
    }
}
