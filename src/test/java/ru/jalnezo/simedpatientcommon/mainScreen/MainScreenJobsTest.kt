/*
 * Drives the signed-in main activity through MainActivityTestBase: launchMain starts it, and
 * waitFor and tap find nodes by their text. One test checks the main page's blocks and the doctors
 * tab, one checks the drawer and bottom bar, and one checks that the call button passes the branch
 * phone to the dialer as an ACTION_DIAL intent. The screen is 2000 dp tall.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.testing.MainActivityTestBase

/** The main activity after sign-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainScreenJobsTest : MainActivityTestBase() {

    @Test
    fun mainPageShowsBannersNextVisitsButtonsAndBranchPager() = launchMain {
        waitFor("Укажите документ, удостоверяющий личность")
        waitFor("Кардиологический check-up со скидкой 15%")
        waitFor("Нет предстоящих посещений")
        waitFor("Гармония на Кирова")
        waitFor("Мои бонусы")
        tap("Врачи")
        waitFor("Соколова Елена Викторовна")
    }

    @Test
    fun drawerAndBottomBarOpenTheirDestinations() = launchMain {
        tap("Помощь")
        waitFor("Задать вопрос")
        tap("Главная")
        waitFor("Наши филиалы")
        tap("Филиалы")
        waitFor("Гармония на Московской")
    }

    @Test
    fun callStartsADialIntentWithTheBranchPhone() = launchMain {
        // The returned activity is discarded, so the next one read comes from the click below.
        nextStartedActivity()
        // the call button next to the branch pager (an icon without a description)
        compose.onNode(hasClickAction() and hasAnySibling(hasAnyDescendant(hasText("Гармония на Кирова"))) and
            !hasAnyDescendant(hasText("", substring = true)), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.OnClick)
        val intent = nextStartedActivity()!!
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The phone is passed as the tel: URI's scheme-specific part, with its formatting kept.
        assertEquals("tel", intent.data!!.scheme)
        assertEquals("+7 (4842) 55-00-11", intent.data!!.schemeSpecificPart)
    }
}
