/*
 * Shows a PDF file as a vertically scrolling list of full-width page images. One PdfRender is
 * built from a read-only descriptor for the file and closed through a DisposableEffect when the
 * file changes or the view leaves composition. Each list item gets its page object by index, calls
 * load when the item enters composition and recycle when it leaves. The item then observes the
 * page's content and draws the bitmap once one is present. Until then it reserves an empty box
 * sized from the page's height at the current width.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import java.io.File

@Composable
fun PdfView(file: File) {

    Box(modifier = Modifier.fillMaxSize()) {
        // One renderer per file, kept across recompositions; it owns the descriptor.
        val render = remember(file) {
            PdfRender(
                ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_ONLY
                )
            )
        }

        // Closed when PdfView leaves composition or moves on to another file.
        DisposableEffect(render) {
            onDispose {
                render.close()
            }
        }

        LazyColumn {
            // pageIndex runs from 0 to pageCount minus one and is used directly as an index into
            // pageLists, so pageLists must hold at least pageCount entries.
            items(render.pageCount) { pageIndex ->
                BoxWithConstraints(Modifier.fillMaxWidth()) {

                    val page = render.pageLists[pageIndex]

                    // Keyed on Unit, so load runs each time this item enters composition and
                    // recycle runs when LazyColumn disposes it; scrolling an item away and back
                    // repeats the pair.
                    DisposableEffect(Unit) {
                        page.load()

                        onDispose {
                            page.recycle()
                        }
                    }

                    // Recomposes this item on each new value; null selects the placeholder branch
                    // below.
                    val pageBitmap = page
                        .pageContent
                        .collectAsState()
                        .value

                    if (pageBitmap != null) {
                        Image(
                            bitmap = pageBitmap.asImageBitmap(),
                            contentDescription = "Pdf page number: $pageIndex",
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth
                        )
                    } else {
                        // Empty placeholder with the page's height until it is rendered
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(
                                    // maxWidth is in pixels, so is the height it gives.
                                    with(LocalDensity.current) {
                                        // toDp divides by density, so at density 3.0 a returned
                                        // height of 1527 px becomes 509 dp.
                                        page.heightByWidth(constraints.maxWidth).toDp()
                                    }
                                )
                        )
                    }
                }
            }
        }
    }
}
