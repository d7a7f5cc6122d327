package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.testing.ServerRule

/** J23–J25: the user's visits from the server: list, details, cancel (allowed and too close), review of a past visit. */
@RunWith(RobolectricTestRunner::class)
class VisitsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val server = ServerRule()

    private fun post(path: String, body: String): String {
        val c = URL(server.server!!.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = if (body.isEmpty()) "GET" else "POST"
        if (body.isNotEmpty()) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        assertEquals(200, c.responseCode)
        return c.inputStream.reader().readText()
    }

    /**
     * The test's own calls, as the app books: a confirmed visit of worker 11 (therapist) at branch 1, 10:00 on the
     * first working day from tomorrow, with the first-visit service; returned once the clinic has approved it.
     */
    private fun approvedVisit(p: SignedInPatient): String {
        val created = (1L..7L).asSequence().map { d ->
            post("api/Web/createRecordMobile", """{"medorganizationId":1,"doctorId":1,"branchId":1,"workerId":11,""" +
                """"dateStart":"${LocalDate.now().plusDays(d)}","timeStart":"10:00-10:30","barcode":"${p.barcode}",""" +
                """"phone":"${p.phone}","isRemote":false,"servicesString":[{"position":0,"id":101,"count":1,"price":1800}]}""")
        }.first { it.contains("\"success\":true") }
        val idr = Regex("\"idr\":(\\d+)").find(created)!!.groupValues[1]
        val guid = Regex("\"guid\":\"([^\"]+)\"").find(created)!!.groupValues[1]
        assertEquals("1", post("api/Web/confirmationMobile/1/$idr", "").trim())
        Thread.sleep(5_500) // approveDelayMillis
        return guid
    }

    private fun visit(p: SignedInPatient, guid: String) = server.server!!.records(p.barcode).single { it["internetEntryGUID"] == guid }

    private fun openVisits() {
        compose.click("Мои записи")
        compose.waitForText("Мои посещения")
    }

    @Test
    fun theListShowsUpcomingAndPastVisitsFromTheServer() {
        val p = signIn(server.server!!)
        approvedVisit(p)
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.waitForText("Предстоящие посещения")
            compose.waitForText("Соколова Елена Викторовна")
            compose.waitForText("1800.00 ₽")
            compose.waitForText("История")
            // a visit the clinic's records already had (its protocol)
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Протокол приёма"))
            compose.waitForText("Протокол приёма")
        }
    }

    @Test
    fun detailsShowTheVisitAndCancellingItCancelsItOnTheServer() {
        val p = signIn(server.server!!)
        val guid = approvedVisit(p)
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.click("Соколова Елена Викторовна")
            compose.waitForText("Отменить запись")
            compose.waitForText("Терапевт")
            compose.waitForText("Гармония на Кирова")
            compose.waitForText("10:00-10:30", substring = true)
            compose.waitForText("Приём терапевта первичный")
            compose.waitForText("Итого: 1800.00 ₽")
            compose.click("Отменить запись")
            compose.click("ДА")
            compose.waitUntil(45_000) { visit(p, guid)["internetRecordState"] == 3.0 } // the app polls actions every 30 s
            // the list, opened again, has it no more among the upcoming visits
            compose.click("Главная")
            openVisits()
            compose.waitForText("Запись отменена")
            assertTrue(compose.onAllNodes(hasText("Предстоящие посещения")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun cancellingAVisitTooCloseIsRefusedWithTheDialog() {
        val p = signIn(server.server!!)
        val guid = approvedVisit(p)
        assertTrue(server.server!!.moveRecord(guid, LocalDateTime.now().plusHours(1)))
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.click("Соколова Елена Викторовна")
            compose.click("Отменить запись")
            compose.waitForText("Отменить запись позднее, чем за 2 часа до приема", substring = true)
            assertTrue(compose.onAllNodes(hasText("ДА")).fetchSemanticsNodes().isEmpty())
            assertEquals(1.0, visit(p, guid)["internetRecordState"])
            assertFalse(visit(p, guid)["processOfCancellation"] as Boolean)
        }
    }

    @Test
    fun aPastVisitIsRatedWithTextAndTheReviewIsStored() {
        val p = signIn(server.server!!)
        ActivityScenario.launch(MainActivity::class.java).use {
            openVisits()
            compose.click("Протокол приёма")
            compose.waitForText("Оценка посещения:")
            // the fifth star of the rating row
            val star = hasClickAction().and(hasParent(hasScrollAction())).and(SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            compose.waitUntil(10_000) { compose.onAllNodes(star).fetchSemanticsNodes().size == 5 }
            compose.onAllNodes(star)[4].performSemanticsAction(SemanticsActions.OnClick)
            compose.onNode(hasSetTextAction()).performTextInput("Внимательный врач")
            compose.click("Отправить")
            compose.waitUntil(10_000) { server.server!!.records(p.barcode).any { it["review"] != null } }
            val review = server.server!!.records(p.barcode).single { it["review"] != null }["review"] as Map<*, *>
            assertEquals(5.0, review["rating"])
            assertEquals("Внимательный врач", review["review"])
        }
    }
}
