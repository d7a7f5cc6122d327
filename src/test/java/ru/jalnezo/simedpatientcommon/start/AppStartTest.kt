/*
 * Tests of the launcher and of `WelcomePage`. `ServerRule` is built with `startNow = false`, so
 * each test chooses when the server starts. The first test starts it before launch. The second
 * launches with no server, then starts it and presses the retry button. The third hosts
 * `WelcomePage` in a bare `ComponentActivity` and drives it through state it changes.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.waitLooping

/** The launcher loads the clinic's data from the server and, with no account, shows registration. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule(startNow = false)

    @Test
    fun launcherShowsRegistrationWhenTheClinicDataLoads() {
        // The server starts before the launch, so the first load succeeds.
        server.start()
        ActivityScenario.launch(SplashActivity::class.java).use {
            compose.waitForText("Регистрация")
        }
    }

    @Test
    fun serverDownShowsTheErrorPageAndReloadRetries() {
        ActivityScenario.launch(SplashActivity::class.java).use {
            // No server is running yet, so the load fails and the retry button is shown.
            compose.waitForText("Повторить")
            server.start()
            compose.onNodeWithText("Повторить").performClick()
            compose.waitForText("Регистрация")
        }
    }

    @Test
    fun welcomePageOpensTheAppWhenThePinTurnsReadyAgainDuringItsWait() {
        val pinReady = mutableStateOf(true)
        // The first wait outlasts the toggle below; the wait that follows it is short
        val durationMs = mutableStateOf(60_000L)
        var shown = 0
        // `setup()` takes the activity through to resumed, and the page is composed there
        // directly. `shown` counts the calls to its completion callback.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            WelcomePage(isPinReady = pinReady.value, durationMs = durationMs.value) { shown++ }
        }
        compose.waitForText("Добро пожаловать", substring = true)

        // `waitForIdle` lets the page recompose with the pin not ready before the wait is
        // shortened to 10 ms and the pin turns ready again.
        pinReady.value = false
        compose.waitForIdle()
        durationMs.value = 10
        pinReady.value = true

        // The test waits up to 5000 ms for the callback. It then idles once more and requires
        // exactly one call, so a second call is also caught.
        compose.waitLooping(5_000) { shown > 0 }
        compose.waitForIdle()
        assertEquals(1, shown)
    }
}
