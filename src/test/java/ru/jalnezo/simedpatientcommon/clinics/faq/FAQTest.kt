/*
 * Drives the app in Robolectric against a local test server: a signed-in patient opens the FAQ
 * from the main page, sees a category and opens one answer. ServerRule supplies the server that
 * SignedIn.prepare fills before the activity starts. The compose rule resumes effects on the main
 * thread through MainThreadEffects, so the text waits can see what the requests bring back.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.waitForText
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects

/** The FAQ page, reached from the main screen's menu, shows the clinic's categories and answers. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class FAQTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()


    /** The main page's bottom bar: "Помощь" opens the FAQ page. */
    private fun openFaq() {
        compose.waitForText("Помощь", substring = true)
        compose.onNodeWithText("Помощь").performClick()
    }

    @Test
    fun faqPageShowsTheCategoriesAndOpensAnAnswer() {
        // The patient must be stored on the server before the launch so that MainActivity starts
        // already signed in.
        SignedIn.prepare(server.server!!, phone = "79001234567", surname = "Иванова", name = "Анна", patronymic = "Сергеевна",
            birthdate = "1990-04-12", gender = "Ж", role = null, clinic = false, settings = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            openFaq()
            compose.waitForText("Запись на приём", substring = true)
            // The answer text is awaited only after this click, so its appearance shows that
            // opening the question revealed it.
            compose.onNodeWithText("Как отменить запись?").performClick()
            compose.waitForText("не позднее чем за 2 часа", substring = true)
        }
    }
}
