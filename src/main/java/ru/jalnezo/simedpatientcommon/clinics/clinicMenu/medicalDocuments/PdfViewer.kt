/*
 * Shows a PDF document kept by an activity-scoped document model. It shows an error text if the
 * model reports an error, a loading indicator while there is no file, and otherwise the PDF with a
 * save button. The composable collects the model's file and error flows and loads the file into a
 * PDFView once for each file and error pair. While resumed, it listens for a download broadcast
 * carrying a file id and asks the model to reload when that id matches the current document. While
 * the viewer is shown, navigation drawer gestures are off; on leaving, they are turned back on and
 * the model is reset.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.github.barteksc.pdfviewer.PDFView
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun PdfViewer() {

    // The current context must be a ComponentActivity or this cast throws; the activity is then
    // reused for view model scope, receiver registration, colors and saving.
    val activity = LocalContext.current as ComponentActivity
    // Both view models are scoped to the activity
    val model: DocumentViewModel = viewModel(viewModelStoreOwner = activity)
    val appStateViewModel: AppStateViewModel = viewModel(viewModelStoreOwner = activity)

    val file by model.file.collectAsState()
    val error by model.error.collectAsState()

    // Keyed on file and error, so a new file value or a changed error resets this to false. That
    // lets the update block load the new document once; without the keys, a reloaded file would
    // never reach the PDFView.
    var loaded by remember(file, error) { mutableStateOf(false) }

    // Remembered so the same receiver instance is registered and unregistered on every resume and
    // pause; a new object per recomposition would be unregistered without ever having been
    // registered.
    val updatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                // A missing intent or extra gives null here, which only matches when currentDocId
                // is also null; ids of other files are ignored.
                val fileId = intent?.extras?.getString(DownloadHelper.ARG_FILE_ID)
                if (fileId == model.currentDocId) {
                    model.reloadCurrentDocument()
                }
            }
        }
    }

    // Gestures stay disabled for as long as the viewer is in composition and are re-enabled in
    // onDispose, whichever way it leaves.
    DisposableEffect(Unit) {
        appStateViewModel.setNavDrawerGesturesEnabled(false)
        onDispose { appStateViewModel.setNavDrawerGesturesEnabled(true) }
    }
    // Separate from the resume effect, so reset runs only when the viewer leaves composition, not
    // on every pause.
    DisposableEffect(Unit) {
        onDispose { model.reset() }
    }

    // The receiver is registered only while resumed and removed on pause or when the viewer leaves,
    // so every unregister matches an earlier register and broadcasts sent while paused are not received.
    LifecycleResumeEffect(Unit) {
        ContextCompat.registerReceiver(
            activity,
            updatesReceiver,
            IntentFilter(DownloadHelper.FILE_LOADED_BROADCAST),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        onPauseOrDispose { activity.unregisterReceiver(updatesReceiver) }
    }


    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The branch order matters: an error wins even if a file is present, and the loading
        // indicator only shows when there is neither.
        when {

            error != null -> {
                PrimaryTextError(
                    text = error!!,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(22.dp)
                        .wrapContentSize()
                )
            }

            file == null -> FullScreenLoadingIndicator()

            else -> {

                // The factory builds the PDFView once, but update runs on recompositions. The
                // loaded flag keeps the PDF from being reloaded each time, even though setting it
                // here itself triggers a recomposition.
                AndroidView(
                    factory = {
                        PDFView(it, null)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(0.9f),
                    update = {

                        if (!loaded) {
                            loaded = true

                            it.fromFile(file)
                                .enableSwipe(true)
                                .swipeHorizontal(false)
                                .enableDoubletap(true)
                                .defaultPage(0)
                                .enableAnnotationRendering(true)
                                .password(null)
                                .scrollHandle(null)
                                .enableAntialiasing(true)
                                .spacing(2)
                                .onRender { _, _, _ ->

                                    run {

                                        // Runs when the document has been rendered: enables the
                                        // view, fits pages to width and sets the gray background.
                                        it.setEnabled(true)

                                        it.fitToWidth()

                                        it.setBackgroundColor(
                                            ContextCompat.getColor(
                                                activity,
                                                R.color.colorBackgroundGray
                                            )
                                        )
                                    }
                                }
                                .load()
                        }
                    }
                )

                // This row has no weight, so it keeps its measured height. The PDF view, as the
                // only weighted child, fills all remaining height whatever its 0.9 factor.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Center,
                    modifier = Modifier
                        .background(Color.White)
                        .fillMaxWidth()
                        .padding(vertical = 15.dp)
                ) {
                    // Saving is handed to the model with the activity as context.
                    PrimaryButton(
                        text = "Сохранить",
                        icon = {
                            Icon(Icons.Filled.Done, contentDescription = null)
                        },
                        onClick = { model.saveCurrentFile(activity) }
                    )
                }
            }
        }
    }
}
