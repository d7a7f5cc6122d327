package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.start.SplashActivity
import ru.jalnezo.simedpatientcommon.testing.ServerRule

/** J27–J34: the profile of a signed-in patient, from the launcher to the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val server = ServerRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        compose.onAllNodes(hasText(text, substring)).onFirst().performClick()
    }

    /**
     * The main activity of the signed-in patient (as the launcher opens it), on its profile tab. The
     * launcher itself is not used here: the compose test runs effects on an unconfined dispatcher, and
     * the start page resumes after its IO work off the main thread.
     */
    private fun openProfile(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Профиль")
        return scenario
    }

    @Test
    fun profileShowsTheMainPatientAndTheFamily() {
        val me = SignedIn.prepare(server.server!!)
        val card = SignedIn.clinicCard(server.server!!, me.phone, "Петрова", "Мария", "2015-06-01", "Ж")
        SignedIn.store(app, ru.jalnezo.simedpatientcommon.core.entities.UserDataModel(0, me.phone, "Мария", "Петрова",
            "Ивановна", "2015-06-01", "Ж", true, false, 2), card)
        openProfile().use {
            waitForText("Петров Иван", substring = true)
            waitForText("+79001234567")
            waitForText("Петрова Мария", substring = true)
        }
    }
}
