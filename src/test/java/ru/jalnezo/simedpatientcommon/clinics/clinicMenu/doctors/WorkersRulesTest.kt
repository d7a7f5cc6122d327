/*
 * Opens one branch from the branches list, then that branch's doctors list. It checks that the
 * branch's doctors appear and that two doctors who belong elsewhere do not.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.testing.MainActivityTestBase

/** The doctors list of one branch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class WorkersRulesTest : MainActivityTestBase() {

    @Test
    fun aBranchsDoctorsListShowsOnlyTheDoctorsOfThatBranch() = launchMain {
        tap("Филиалы")
        tap("Гармония на Московской")
        waitFor("г. Калуга, ул. Московская, д. 250")
        // the card's button (the drawer's item of the same name comes later)
        compose.onAllNodes(hasText("Врачи")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Белова Ирина Сергеевна")
        waitFor("Захарова Ольга Павловна")
        waitFor("Лебедев Сергей Николаевич")
        // The absence checks run after the waits, so the list has loaded before absence is judged.
        gone("Соколова Елена Викторовна")
        gone("Морозов Алексей Игоревич")
    }
}
