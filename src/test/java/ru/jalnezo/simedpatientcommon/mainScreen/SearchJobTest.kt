/*
 * Types a query into the main page's search field, checks the grouped results, then clears the
 * field. The query runs against the catalogue in DBHelper. So the test first waits, with the main
 * looper running, until that catalogue answers the same query with both workers and services.
 * Clearing the text removes the result groups again.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.testing.MainActivityTestBase
import ru.jalnezo.simedpatientcommon.testing.waitLooping

/** The main page's search over the doctors, specialties and services stored on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SearchJobTest : MainActivityTestBase() {

    @Test
    fun aNewUsersFirstSearchFindsADoctorASpecialtyAndAServiceAndAnEmptyQueryShowsNothing() = launchMain {
        // nothing else opened: the main page has the clinic's catalogue stored on the device before the text is typed
        val db = DBHelper(ApplicationProvider.getApplicationContext())
        // Without this wait the typed query could find nothing, because the catalogue may still be
        // loading.
        compose.waitLooping { db.searchWorkers("кардиолог").isNotEmpty() && db.searchServices("кардиолог").isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("кардиолог")
        waitFor("Специалисты")
        waitFor("Морозов Алексей Игоревич")
        waitFor("Специальности")
        // The results list is the scrollable node that holds the workers' header. The service row
        // lies below the screen and has to be scrolled into the tree before it can be found.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Специалисты"))).performScrollToNode(hasText("Приём кардиолога"))
        waitFor("Приём кардиолога")
        compose.onNode(hasSetTextAction()).performTextClearance()
        gone("Морозов Алексей Игоревич")
        gone("Специальности")
    }
}
