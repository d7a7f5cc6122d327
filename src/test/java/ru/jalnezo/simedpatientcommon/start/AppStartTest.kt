/*
 * Launches SplashActivity under Robolectric, with a ServerRule that does not start its clinic
 * server by itself. Each test therefore decides whether the server is up at launch or comes up
 * later. The compose rule runs effects through MainThreadEffects, and waitForText waits until the
 * given text appears on screen.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects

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
        server.start()
        ActivityScenario.launch(SplashActivity::class.java).use {
            compose.waitForText("Регистрация")
        }
    }

    @Test
    fun serverDownShowsTheErrorPageAndReloadRetries() {
        // The server is still down here, so the splash screen's load fails and the retry button
        // with the text "Повторить" appears.
        ActivityScenario.launch(SplashActivity::class.java).use {
            compose.waitForText("Повторить")
            server.start()
            // Tapping retry reloads from the server that has just started, which leads on to
            // registration.
            compose.onNodeWithText("Повторить").performClick()
            compose.waitForText("Регистрация")
        }
    }
}
