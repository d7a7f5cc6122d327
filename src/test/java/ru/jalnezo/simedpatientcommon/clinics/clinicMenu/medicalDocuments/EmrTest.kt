/*
 * End-to-end test of the electronic medical record page. A signed-in patient requests documents,
 * and the app's download worker fetches the file once WorkManager's network constraint is met. The
 * PDF then opens in a viewer, and saving writes it through the content resolver into Downloads.
 * WorkManager runs under its test driver, so enqueued downloads start only when the test marks
 * their constraints met; networkForDownloads does this on every poll of the wait. The content
 * resolver's shadow records the insert and captures the written bytes, which lets the test check
 * the saved file's name and PDF header.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.github.barteksc.pdfviewer.PDFView
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.core.helpers.DataDownloaderWorker
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects

/** The EMR page, a requested document downloaded, shown and saved. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class EmrTest {
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    /**
     * Polls the semantics tree for up to 30 seconds. When substring is true, the text only has to
     * be part of a node's text.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The system's part: the network is there for the downloads WorkManager holds back until it is. */
    private fun networkForDownloads(): Boolean {
        // Only work tagged with the worker's class name and still ENQUEUED is released. Running or
        // finished work is left as it is.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        WorkManager.getInstance(context).getWorkInfosByTag(DataDownloaderWorker::class.java.name).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        // Always returns true, so it can sit first in the wait's && chain and run on every poll.
        return true
    }

    /**
     * Depth-first search of the view tree, root included. It returns the first view of the given
     * class, or null if there is none.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun requestedDocumentIsDownloadedShownAndSaved() {
        val patient = SignedIn.prepare(server.server!!, phone = "79001234567", patronymic = "Сергеевич", birthdate = "1990-05-17", role = 0,
            main = false, clinic = false, settings = false, workManager = true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("Документы")
            compose.onNodeWithText("Документы").performClick()
            // The counter reads 0 of 1 until the document is fetched. onFirst is used because
            // several nodes may carry this text.
            waitForText("Документов: 0 из 1")
            compose.onAllNodes(hasText("Документов: 0 из 1")).onFirst().performClick()
            waitForText("Получить документы")
            compose.onNodeWithText("Получить документы").performClick()

            // The answer comes with the next poll of the action loop (every 30 s).
            compose.waitUntil(60_000) {
                // The wait ends only when a PDF entry is listed and no row still says it is
                // loading, so the file is on the device before it is opened.
                networkForDownloads() && compose.onAllNodes(hasText("(PDF)", substring = true)).fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodes(hasText("Загружается...")).fetchSemanticsNodes().isEmpty()
            }
            // The worker took the document off the server once it had it.
            assertEquals(emptyList<String>(), server.server!!.documents(patient.barcode))
            compose.onAllNodes(hasText("(PDF)", substring = true)).onFirst().performClick()
            waitForText("Сохранить")
            compose.waitForIdle()
            // The PDF view got the file (the stand-in's PdfRenderer has no pdfium under Robolectric to draw pages).
            scenario.onActivity { assertNotNull(it.window.decorView.find(PDFView::class.java)) }

            val saved = ByteArrayOutputStream()
            val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
            // The Downloads insert is expected to produce row 1, so an output stream is registered
            // for that uri before saving. Whatever the app writes lands in saved.
            shadowOf(resolver).registerOutputStream(
                android.net.Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
            compose.onNodeWithText("Сохранить").performClick()
            // Idling the main looper on each poll lets posted work, such as the toast, run.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Сохранено в папку \"Download\"", ShadowToast.getTextOfLatestToast())
            // single() also asserts that saving inserted exactly one row.
            assertEquals("protocol-5002.pdf", shadowOf(resolver).insertStatements.single().contentValues
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            // ISO-8859-1 maps each byte to exactly one char, so the first bytes can be compared
            // with the PDF header text.
            assertTrue(saved.toString(Charsets.ISO_8859_1).startsWith("%PDF"))
        }
    }
}
