/*
 * Exercises the services catalogue through MainActivityTestBase, whose launchMain, tap, waitFor
 * and gone helpers drive the app against test data. The tests cover a filter typed into the search
 * field, the way from a specialty to its doctors, and a branch's own catalogue. The tall screen
 * qualifier lets long lists lay out more items at once. The last test works on DoctorsViewModel
 * directly and checks that data loaded after the filter is set is filtered as well.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.testing.MainActivityTestBase
import ru.jalnezo.simedpatientcommon.testing.waitLooping

/** The catalogue's filter and its way to the doctors of a specialty. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CatalogueRulesTest : MainActivityTestBase() {

    @Test
    fun theFilterFindsASpecialtyByTheNameOfOneOfItsServices() = launchMain {
        tap("Услуги")
        waitFor("Терапевт")
        // The text names no specialty, only one of its services, so Кардиолог stays because one of
        // its services matches, while Терапевт drops out.
        compose.onNode(hasSetTextAction()).performTextInput("экг")
        gone("Терапевт")
        waitFor("Кардиолог")
    }

    @Test
    fun doctorsOfASpecialtyListOnlyItsDoctors() = launchMain {
        tap("Услуги")
        tap("Педиатр")
        waitFor("Приём педиатра")
        // the page's button (the drawer's item of the same name comes later)
        compose.onAllNodes(hasText("Врачи")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Белова Ирина Сергеевна")
        waitFor("Педиатр")
        gone("Соколова Елена Викторовна")
    }

    @Test
    fun aBranchsCatalogueShowsTheSpecialtiesOfThatBranch() = launchMain {
        tap("Филиалы")
        tap("Гармония на Московской")
        waitFor("г. Калуга, ул. Московская, д. 250")
        // the card's button (the drawer's item of the same name comes later)
        compose.onAllNodes(hasText("Услуги")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Акушер-гинеколог")
        waitFor("Педиатр")
        gone("Терапевт")
        tap("Педиатр")
        waitFor("Приём педиатра")
    }

    @Test
    fun specialtiesLoadedAfterTheFilterTextIsTypedAreShownFiltered() = launchMain {
        val catalogue = DoctorsViewModel(ApplicationProvider.getApplicationContext())
        catalogue.update(2) // Московская: no cardiologist
        compose.waitLooping { catalogue.doctorsFlow.value.isNotEmpty() }
        // The filter is set only after this branch's list has arrived, and it must empty the list,
        // because the branch has no matching specialty.
        catalogue.filter.value = "кардио"
        compose.waitLooping { catalogue.doctorsFlow.value.isEmpty() }
        // the whole clinic's catalogue, as the search bar loads it
        catalogue.update(0)
        // Loading new data while the filter is already set must still apply it, so only the
        // cardiology specialty remains out of the whole catalogue.
        compose.waitLooping { catalogue.doctorsFlow.value.map { it.name } == listOf("Кардиолог") }
    }
}
