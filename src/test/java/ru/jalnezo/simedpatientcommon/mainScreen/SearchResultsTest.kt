/*
 * Each test opens the services tab so the catalogue is loaded, goes back to the main page, types a
 * query and taps one result under its group header. The opened page is recognised by texts from
 * it, such as a qualification, a service description or a price. The last test first stores an
 * extra entry under a worker's number. It checks that the specialty result still opens the
 * specialty's services.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.testing.MainActivityTestBase

/** A tap on each kind of search result opens its page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SearchResultsTest : MainActivityTestBase() {

    /** The catalogue has stored the clinic's data; the query typed on the main page. */
    private fun search(query: String) {
        // The services tab showing a specialty is the sign that the catalogue has been stored.
        tap("Услуги")
        waitFor("Кардиолог")
        tap("Главная")
        compose.onNode(hasSetTextAction()).performTextInput(query)
    }

    /**
     * Waits up to 20 s for the scrollable list that holds the given header, scrolls it until the
     * row is composed, then taps the row by its text.
     */
    private fun tapResult(header: String, text: String) {
        val results = hasScrollToIndexAction() and hasAnyDescendant(hasText(header))
        compose.waitUntil(20_000) { compose.onAllNodes(results).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(results).performScrollToNode(hasText(text))
        tap(text)
    }

    @Test
    fun aDoctorOpensTheDoctorsCard() = launchMain {
        search("морозов")
        tapResult("Специалисты", "Морозов Алексей Игоревич")
        waitFor("Первая квалификационная категория")
        waitFor("Записаться на приём")
    }

    @Test
    fun aSpecialtyOpensItsServices() = launchMain {
        search("невролог")
        tapResult("Специальности", "Невролог")
        waitFor("Приём невролога")
        waitFor("1600 ₽")
    }

    @Test
    fun aServiceOpensTheServicePage() = launchMain {
        search("узи щитовидной")
        tapResult("Услуги", "УЗИ щитовидной железы")
        waitFor("Ультразвуковое исследование щитовидной железы и лимфоузлов шеи.")
        waitFor("1400 ₽")
    }

    @Test
    fun aSpecialtyNumberedAsAWorkerIsListedWithHim() = launchMain {
        // specialties and workers are numbered apart: the neurologist Ковалёв is worker 14
        DBHelper(ApplicationProvider.getApplicationContext()).addDoctor(DoctorModel(14, "Детский невролог", false))
        search("невролог")
        tapResult("Специальности", "Невролог")
        waitFor("Приём невролога")
    }
}
