/*
 * Robolectric UI tests of the client card. One test signs a patient in on the test server,
 * launches the main activity, opens the card from the main page and checks that the barcode, full
 * name and bonus points appear. The other test composes the main page's card on its own and checks
 * how the barcode is split into groups. The compose rule is empty, so it attaches to whichever
 * activity the test starts. The server rule supplies the server that the patient is prepared on.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.mainScreen.ClientCard
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects

/** The patient's card on the main page opens the client card page: card picture with barcode and name, bonus points from the server. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class ClientCardTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    @Test
    fun clientCardShowsCardBarcodeAndBonusPoints() {
        // The patient is prepared on the server before the activity launches, so the app starts
        // signed in. The returned patient carries the barcode that the card page must show.
        val patient = SignedIn.prepare(server.server!!, phone = "79001234567", patronymic = "Сергеевич", birthdate = "1990-05-17", role = 0,
            main = false, clinic = false, settings = false, workManager = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Мои бонусы")
            // Scrolled into view the card lies under the floating navigation bar, so it is clicked by its action.
            compose.onNode(hasClickAction() and hasText("Мои бонусы")).performScrollTo()
                .performSemanticsAction(SemanticsActions.OnClick)
            // Waiting for the barcode means the card page has loaded. The name, label and points
            // checks that follow only assert; they do not wait.
            compose.waitForText(patient.barcode)
            compose.onNodeWithText("Петров Иван Сергеевич").assertExists()
            compose.onNodeWithText("Мои бонусы").assertExists()
            compose.onNodeWithText("300").assertExists()
        }
    }

    @Test
    fun aBarcodeNotInWholeGroupsOfFourIsShownWhole() {
        // the main page's card of a patient with no discount and no bonus points
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // With a null user and an empty response, only the barcode decides what this card
            // shows.
            ClientCard(user = null, data = GetClientCardInfoResponse(), onUserSelect = {}, barcode = "100001")
        }
        // Six digits make one group of four and a remainder of two, so the expected text is four
        // digits, a space, then the last two: 100001 becomes "1000 01".
        compose.waitForText("1000 01")
    }
}
