/*
 * Runs the whole app start once against a local ClinicServer and prints what the first page shows,
 * without asserting anything. The server starts before the launcher activity and stops in a
 * finally block, so the port is released even when the wait times out. The page counts as loaded
 * once a node with the registration text appears. The texts are then gathered level by level from
 * every semantics root and joined on one line.
 */
package ru.jalnezo.simedpatientcommon.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jalnezo.clinicserver.ClinicServer
import ru.jalnezo.simedpatientcommon.start.SplashActivity
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects

/**
 * The example of the README: starts the clinic server stand-in, launches the manifest's launcher activity as Android
 * would, lets the start page load the clinic's data and prints the texts on the screen.
 * Run with `mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class StartExample {
    /**
     * The rule is empty because ActivityScenario launches the activity, not the rule. Effects run
     * through MainThreadEffects.
     */
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @Test
    fun start() {
        val server = ClinicServer.start(18080)
        try {
            ActivityScenario.launch(SplashActivity::class.java).use {
                compose.waitUntil(20_000) { compose.onAllNodes(hasText("Регистрация")).fetchSemanticsNodes().isNotEmpty() }
                // The tree is walked breadth-first: each step replaces a level by all its
                // children, and ifEmpty turns an empty level into null, which ends the sequence.
                // Every node's Text values are then taken in that order.
                val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                    generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                }
                println("Screen: " + texts.joinToString(" | "))
            }
        } finally {
            server.stop()
        }
    }
}
