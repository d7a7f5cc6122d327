/*
 * Walks the services catalogue in the UI from a specialty to one service's page and into booking.
 * It then checks, through the activity's ReceptionRecordViewModel, that booking starts with that
 * service and a doctor preset.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.testing.MainActivityTestBase

/** The services catalogue, specialty → its services → one service → booking it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ServicesJobTest : MainActivityTestBase() {

    @Test
    fun specialtyServicesOneServiceAndBookingIt() = launchMain { scenario ->
        tap("Услуги")
        tap("Кардиолог")
        waitFor("Приём кардиолога")
        waitFor("900 ₽")
        tap("ЭКГ с расшифровкой")
        waitFor("Электрокардиография в 12 отведениях.")
        waitFor("900 ₽")
        waitFor("За 2 часа до исследования не курите и не пейте кофе.")
        tap("Записаться")
        tap("Иванов Иван Петрович")
        // the service is chosen: booking goes on with the doctors of its specialty
        waitFor("Выбор врача", substring = true)
        waitFor("Морозов Алексей Игоревич")
        scenario.onActivity {
            // The view model comes from the activity's own ViewModelProvider, so it is the
            // instance the booking screens use; service 302 and doctor 3 are the test data behind
            // the chosen service.
            val record = ViewModelProvider(it)[ReceptionRecordViewModel::class.java]
            assertEquals(listOf(302), record.predefinedValues.services.map { s -> s.id })
            assertEquals(3, record.predefinedValues.doctorId)
        }
    }
}
