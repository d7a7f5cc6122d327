/*
 * Wraps Android's PdfRenderer so a list can show PDF pages lazily: the constructor reads every
 * page's size up front, and each Page renders its own bitmap on a background coroutine when load
 * is called and publishes it through a StateFlow until recycle frees it. All renderer access goes
 * through one mutex, and close cancels the renders before releasing the renderer under that same
 * lock.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Renders the pages of a PDF file to bitmaps, one page at a time in the background, for
 * [PdfView]. Takes over [fileDescriptor]: [close] closes it along with the renderer.
 *
 * Pages render at the screen's width, so they stay sharp when shown across it. Load and recycle
 * pages, and close, from the main thread.
 */
class PdfRender(private val fileDescriptor: ParcelFileDescriptor) {

    private val pdfRenderer = PdfRenderer(fileDescriptor)

    // PdfRenderer allows only one open page at a time and no use after close, so every use after
    // construction holds this lock.
    private val rendererLock = Mutex()
    /**
     * SupervisorJob keeps one failed render from cancelling the other pages' renders; Default
     * keeps the drawing off the main thread.
     */
    private val renderScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val pageCount: Int = pdfRenderer.pageCount

    /**
     * Built in the constructor, before any render can start, by opening and closing each page in
     * turn only to read its size.
     */
    val pageLists: List<Page> = List(pageCount) { index ->
        pdfRenderer.openPage(index).use { Page(index, it.width, it.height) }
    }

    /**
     * Stops the renders in progress, recycles the pages' bitmaps, and closes the renderer and the
     * file once a render that is already drawing has let go of it.
     */
    fun close() {
        renderScope.cancel()
        pageLists.forEach { it.recycle() }
        // withLock suspends while a render that is already drawing holds the lock, and close is
        // not suspending, so the release waits in a coroutine of its own; renderScope is already
        // cancelled and could not run it.
        CoroutineScope(Dispatchers.IO).launch {
            rendererLock.withLock {
                pdfRenderer.close()
                fileDescriptor.close()
            }
        }
    }

    /**
     * One page. [pageContent] holds its bitmap from the end of [load] until [recycle].
     */
    inner class Page internal constructor(
        val index: Int,
        private val pageWidth: Int,
        private val pageHeight: Int
    ) {
        private val content = MutableStateFlow<Bitmap?>(null)
        val pageContent: StateFlow<Bitmap?> = content.asStateFlow()

        private var loading: Job? = null

        /**
         * The page's height when drawn [width] wide, in the unit of [width].
         */
        fun heightByWidth(width: Int): Float = width.toFloat() * pageHeight / pageWidth

        /**
         * Starts rendering the page unless its bitmap is there or on its way.
         */
        fun load() {
            // Skips a second load while the bitmap exists or its job still runs, so repeated calls
            // start one render at most.
            if (content.value != null || loading?.isActive == true) return
            loading = renderScope.launch {
                val bitmap = rendererLock.withLock {
                    // A job cancelled by recycle or close while it waited for the lock stops here
                    // instead of opening a page on a closed renderer.
                    ensureActive()
                    render()
                }
                try {
                    // Handed over on the main thread, where recycle runs, so a recycle either
                    // comes first and cancels this or comes after and finds the bitmap.
                    withContext(Dispatchers.Main) { content.value = bitmap }
                } catch (e: CancellationException) {
                    // After a cancelled handoff no page will ever own this bitmap, so it is freed
                    // here and the cancellation rethrown.
                    bitmap.recycle()
                    throw e
                }
            }
        }

        /**
         * Cancels a render in progress and frees the bitmap; [load] renders the page again.
         */
        fun recycle() {
            loading?.cancel()
            loading = null
            // The flow is cleared before the bitmap is recycled, so collectors never get a
            // recycled bitmap as the current value.
            content.value?.let { bitmap ->
                content.value = null
                bitmap.recycle()
            }
        }

        private fun render(): Bitmap {
            val width = Resources.getSystem().displayMetrics.widthPixels
            // Keeps the page's proportions: a 612 x 792 page on a 1080-pixel-wide screen gives
            // 1080 * 792 / 612 = 1397.6, rounded to 1398; the floor of 1 keeps createBitmap from
            // getting a zero height.
            val height = heightByWidth(width).roundToInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // A page has no background of its own, so it would be drawn over transparency.
            bitmap.eraseColor(Color.WHITE)
            pdfRenderer.openPage(index).use {
                // With no clip and no transform the page is scaled to fill the whole bitmap.
                it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
            return bitmap
        }
    }
}
