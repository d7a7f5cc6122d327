/*
 * Checks the main page's promotions against the test server: one opens with its text and
 * materials, and booking from it is reported to the server together with the record made. The
 * server logs each call as an event string, which the tests match by prefix or exactly. A second
 * test sends two show reports straight through StatisticPromotion, the first one to a promotion
 * the server rejects, and waits for the second to arrive.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.clinics.promotion.request.StatisticPromotion
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.bookTherapistAtNine
import ru.jalnezo.simedpatientcommon.testing.waitLooping
import ru.jalnezo.simedpatientcommon.testing.waitForText

/** The main page's promotions; one opens with its materials, and "book" starts booking from it. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class PromotionTest {
    // effects resume on the main thread, as on a device: the booking's service step writes LiveData after its request
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    /**
     * Collects the text of every TextView under a view, depth first in child order; the
     * promotion's materials are read this way from the activity's view tree rather than from the
     * Compose semantics tree.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun promotionOpensWithItsContentAndBooksFromIt() {
        val patient = SignedIn.prepare(server.server!!, phone = "79001234567", patronymic = "Сергеевич", birthdate = "1990-05-17", role = 0,
            main = false, clinic = false, settings = false, workManager = true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Кардиологический check-up со скидкой 15%")
            compose.onNodeWithText("Консультация терапевта онлайн — 1200 ₽").assertExists()
            compose.onNodeWithText("Кардиологический check-up со скидкой 15%").performClick()
            compose.waitForText("Check-up «Здоровое сердце»")
            compose.onNodeWithText("Приём кардиолога, ЭКГ и биохимия крови в одном визите.").assertExists()
            // The view tree is read inside onActivity on every try because the materials may
            // appear after the page's first frame.
            compose.waitUntil(20_000) {
                var texts = emptyList<String>()
                scenario.onActivity { texts = it.window.decorView.texts() }
                texts.any { it.contains("Что входит в программу") } && texts.any { it.contains("Как подготовиться") }
            }

            compose.onNodeWithText("Записаться по акции").performScrollTo().performClick()
            compose.waitForText("Выберите пациента")
            compose.onNodeWithText("Петров Иван Сергеевич").performClick()
            compose.waitForText("Записаться к врачу")
            // By the time booking opens, the server must hold an onGoRecord event for promotion 1
            // and this patient; only its start is compared, so anything after the barcode may
            // vary.
            assertTrue(server.server!!.events().any { it.startsWith("onGoRecord promoId=1 idr=0 barcode=${patient.barcode}") })

            // the record booked from it is reported with the promotion
            val idr = compose.bookTherapistAtNine(server.server!!, patient.barcode)
            // The exact event ties promotion 1 to the record id that bookTherapistAtNine returned.
            compose.waitLooping { server.server!!.events().contains("onCreateRecordFromPromotion promoId=1 idr=$idr barcode=${patient.barcode}") }
        }
    }

    @Test
    fun aFailedShowReportIsDroppedAndTheNextOneIsSent() {
        SignedIn.prepare(server.server!!, clinic = false, settings = false)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // the server knows no promotion 999 and answers with an error
        StatisticPromotion(app).startHttpPromotionShow(app, 1, 999)
        // the reports are sent one after another
        StatisticPromotion(app).startHttpPromotionShow(app, 1, 1)
        // Only the second report concerns promotion 1, so its event shows the sending went on past
        // the failed report.
        compose.waitLooping { server.server!!.events().any { it.startsWith("onShow promoId=1 ") } }
        // Runs the main looper's remaining tasks so that work queued by the reports completes
        // within the test.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
