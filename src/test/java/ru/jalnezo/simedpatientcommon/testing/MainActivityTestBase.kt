/*
 * Base for tests that run the app's main activity under Robolectric with a patient already signed
 * in. Its two JUnit rules give a Compose rule whose effects resume on the main thread through
 * MainThreadEffects, and a clinic server started before each test and stopped after it. launchMain
 * has to run first: it signs the patient in on that server, keeps the barcode, launches the
 * activity and waits for the branches page. The other helpers poll the semantics tree by text and
 * report the screen's texts when they fail.
 */
package ru.jalnezo.simedpatientcommon.testing

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.garmoniya.MainActivity

/** Signed in, the main activity on screen (its effects on the main thread, as on a device); helpers to wait for and tap texts. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
abstract class MainActivityTestBase {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    /**
     * Set only by launchMain; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var barcode: String

    protected fun launchMain(block: (ActivityScenario<MainActivity>) -> Unit) {
        // server!! holds because ServerRule starts its server in before() when built with the
        // default startNow. main=false leaves the patient unmarked as main user, settings=false
        // skips loading settings, and unlocked=true means no PIN is asked.
        barcode = SignedIn.prepare(server.server!!, phone = "79001234567", surname = "Иванов", birthdate = "1990-05-17",
            gender = "муж", role = null, branchId = 1, main = false, unlocked = true, settings = false).barcode
        // use closes the scenario after the block, even when the block throws, so no activity is
        // left for the next test.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Наши филиалы")
            block(it)
        }
    }

    protected fun waitFor(text: String, substring: Boolean = false) {
        try {
            compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            throw AssertionError("'$text' not on screen: ${screen()}", e)
        }
    }

    /**
     * Waits until no node matches the exact text. A timeout throws without the screen's texts,
     * unlike waitFor.
     */
    protected fun gone(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** The node with this text (the last one: pages pushed later are composed after the ones under them). */
    protected fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitFor(text, substring)
        // The index is size − 1, never −1 here, because waitFor has already seen at least one
        // match.
        return compose.onAllNodes(hasText(text, substring)).let { it[it.fetchSemanticsNodes().size - 1] }
    }

    /** Taps the node with this text through its click action (also in a closed drawer or off the visible part). */
    protected fun tap(text: String, substring: Boolean = false) {
        node(text, substring).performSemanticsAction(SemanticsActions.OnClick)
        // Waiting for idle lets the recomposition the tap causes finish before the test's next
        // step.
        compose.waitForIdle()
    }

    protected fun nextStartedActivity(): Intent? =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    protected fun screen(): String = compose.screenTexts()
}
