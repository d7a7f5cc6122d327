/*
 * Extensions to a Compose test rule under Robolectric that find, wait for and tap nodes by their
 * text, and fail with every text on screen so a broken test shows what it saw instead. click
 * builds on waitForText and then waits again until the node is enabled; bookTherapistAtNine chains
 * click over the booking wizard's labels in order and then reads the new record back from the
 * server. Separate helpers reach the platform's window list to find every WebView and send
 * page-finished to their clients, since Robolectric never finishes a page by itself.
 */
package ru.jalnezo.simedpatientcommon.testing

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/** The texts on the screen, for failure messages. */
fun ComposeTestRule.screenTexts(): String = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
    generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } +
            listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { t -> "[$t]" }) }
}.joinToString(" | ")

/**
 * Polls the semantics trees of all roots until some node has this text, matched exactly unless
 * substring is set; a timeout or any other failure becomes an AssertionError that carries the
 * screen's texts and keeps the cause.
 */
fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000, substring: Boolean = false) {
    try {
        waitUntil(timeout) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not shown; screen: ${screenTexts()}", e)
    }
}

/**
 * Waits for a condition that reads no node, running the main looper meanwhile: Robolectric runs the work
 * posted to it (AsyncTask results, effects resumed on the main thread) only when the test idles it.
 */
fun ComposeTestRule.waitLooping(timeout: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeout) { waitForIdle(); condition() }

/** Waits for an enabled node with this text and taps it through its click action (the floating bar may lie over it). */
fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    // Shown and enabled are waited for one after the other, so the two failures read apart: text
    // never shown, or shown but disabled, the latter listing the semantics config of each matching
    // node.
    waitForText(text, substring = substring)
    try {
        waitUntil(10_000) { onAllNodes(hasText(text, substring = substring).and(isEnabled())).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not enabled: " + onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().map { it.config }, e)
    }
    // Only nodes with a click action qualify, and the first one wins. A failed scroll is ignored,
    // because performScrollTo fails when the node has no scrollable parent. The click goes through
    // the semantics action rather than a touch, so whatever covers the node cannot take it.
    onAllNodes(hasText(text, substring = substring).and(hasClickAction())).onFirst()
        .apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
}

/** The WebViews of all windows (activity, dialogs, bottom sheets). */
fun allWebViews(): List<android.webkit.WebView> {
    // WindowManagerGlobal and its mViews list are hidden platform members reached by reflection;
    // the list holds the root view of every window added in the process, so dialogs and sheets are
    // searched too.
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews")
        .apply { isAccessible = true }.get(global) as List<*>
    val found = mutableListOf<android.webkit.WebView>()
    // Depth-first; a WebView is itself a ViewGroup, so its own children are walked as well.
    fun walk(v: android.view.View) {
        if (v is android.webkit.WebView) found.add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    views.filterIsInstance<android.view.View>().forEach { walk(it) }
    return found
}

/** Waits for a document to load into a WebView and tells its client the page finished (Robolectric's WebView renders nothing). */
fun ComposeTestRule.finishLoadedWebPages() {
    // A WebView counts as loaded only once loadDataWithBaseURL was called on it, which the shadow
    // records; a page opened through loadUrl is not seen by this check.
    waitUntil(10_000) { allWebViews().any { shadowOf(it).lastLoadDataWithBaseURL != null } }
    // Every loaded WebView gets onPageFinished on the UI thread with the same fixed URL, whatever
    // it loaded; a second call of this helper notifies the clients again.
    allWebViews().filter { shadowOf(it).lastLoadDataWithBaseURL != null }
        .forEach { web -> runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, "about:blank") } }
}

/**
 * The date page's cell of Соколова's first working day at the branch (Mon, Wed, Fri) after today: today's 09:00 is
 * no longer free once the morning has passed.
 */
fun therapistsNextDay(): String {
    // Starts from tomorrow, never today. dayOfWeek.value counts Monday as 1, so 1, 3 and 5 are
    // Monday, Wednesday and Friday. On a Friday, Saturday and Sunday are skipped and Monday is
    // returned.
    var day = java.time.LocalDate.now().plusDays(1)
    while (day.dayOfWeek.value !in listOf(1, 3, 5)) day = day.plusDays(1)
    // The ISO date from LocalDate.toString goes through the app's own date helper, and weeklyDate
    // is the text the date page shows, so the test taps the same string the screen holds.
    return ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper().apply { Parce(day.toString()) }.weeklyDate
}

/**
 * From the booking wizard's first step: the therapist's visit with Соколова at 09:00 of her next working day, paid in
 * the clinic. Waits for the visits list and gives the new record's idr.
 */
fun ComposeTestRule.bookTherapistAtNine(server: ru.jalnezo.clinicserver.ClinicServer, barcode: String): Int {
    // The labels are tapped strictly in this order, each through click, which waits for it. Only
    // the visit type is matched as a substring, so its node may hold longer text.
    listOf("Далее", "Приём терапевта первичный", "Далее", "Понятно", "Соколова Елена Викторовна", "Далее", therapistsNextDay(), "09:00", "Далее", "Оплатить в клинике")
        .forEach { click(it, substring = it.startsWith("Приём")) }
    waitForText("Мои посещения")
    // Exactly one of the barcode's records must have internetRecordType 1, or single throws. The
    // maps hold numbers as Double, hence the comparison with 1.0 and the conversion of recRecId.
    return (server.records(barcode).single { it["internetRecordType"] == 1.0 }["recRecId"] as Double).toInt()
}
