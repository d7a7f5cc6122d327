/*
 * Taps through the branch list, a branch card, booking from the card and the map page. Each test
 * starts from the main activity that launchMain opens on a 2000 dp tall screen. The map test also
 * reads the MapKit map found in the view tree and the intents recorded for the route and
 * open-in-maps buttons.
 */
package ru.jalnezo.simedpatientcommon.clinics

import android.view.View
import android.view.ViewGroup
import com.yandex.mapkit.mapview.MapView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.testing.MainActivityTestBase

/** Branches, a branch card, booking from it and the map page, from the main activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ClinicsJobsTest : MainActivityTestBase() {

    @Test
    fun branchesListAndBranchCard() = launchMain {
        tap("Филиалы")
        waitFor("Гармония на Кирова")
        waitFor("Гармония в Правгрэсе")
        tap("Гармония на Московской")
        waitFor("г. Калуга, ул. Московская, д. 250")
        waitFor("+7 (4842) 55-00-22", substring = true)
        waitFor("Пн–Сб 8:00–19:00")
        waitFor("moskovskaya@garmoniya-clinic.example", substring = true)
    }

    @Test
    fun bookFromBranchCardOpensBookingForThatBranch() = launchMain {
        tap("Филиалы")
        tap("Гармония на Московской")
        tap("Записаться на прием")
        tap("Иванов Иван Петрович")
        waitFor("2. Выбор специальности")
        // the booking's branch field holds the branch of the card
        waitFor("Гармония на Московской")
    }

    @Test
    fun onTheMapPlacesTheBranchAndBuildsTheRouteIntent() = launchMain { scenario ->
        tap("г. Калуга, ул. Кирова, д. 21")
        waitFor("Маршрут")
        // Three placemarks are expected, and the camera must be centred on the tapped address's
        // latitude 54.5136 to within 1e-6.
        scenario.onActivity { activity ->
            val map = findMapView(activity.window.decorView)!!.map
            assertEquals(3, map.mapObjects.placemarks.size)
            assertEquals(54.5136, map.cameraPosition.target.latitude, 1e-6)
        }
        // Drains any activity started earlier, so the next read returns the route intent.
        nextStartedActivity()
        tap("Маршрут")
        val route = nextStartedActivity()!!
        // The route link gives latitude then longitude after ~, while the pt link below gives
        // longitude first, so the order differs between the two.
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=~54.5136,36.2612&rtt=auto", route.data.toString())
        tap("Открыть в Яндекс Картах")
        assertEquals("yandexmaps://maps.yandex.ru/?pt=36.2612,54.5136&z=16&l=map", nextStartedActivity()!!.data.toString())
    }

    /**
     * Depth-first search of the view tree that returns the first MapView found, or null if there
     * is none.
     */
    private fun findMapView(v: View): MapView? = when (v) {
        is MapView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findMapView(v.getChildAt(it)) }
        else -> null
    }
}
