package ru.jalnezo.simedpatientcommon.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PdfView
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Shows one reception document inside a Compose view, taking the file, the loading flag and the
 * error from a DocumentViewModel scoped to the host activity.
 */
class DocumentViewFragment(val doc: ReceptionDocumentEntity?) : Fragment() {

    // The system recreates the fragment without its document; it then shows the document that the
    // activity's model holds
    constructor() : this(null)

    /**
     * Set in onAttach, which runs before onCreateView, so the composed content can read it without
     * an initialization error.
     */
    private lateinit var _model: DocumentViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        setContent {
            // Each state is collected from a StateFlow, so any change the model makes to it
            // recomposes the page.
            val fileState = _model.file.collectAsState()
            val isLoadingState = _model.isLoading.collectAsState()
            val errorState = _model.error.collectAsState()
            // Keyed on the GUID, so the document is opened once and not again on recomposition,
            // only when the GUID changes; with no document nothing is opened.
            LaunchedEffect(doc?.documentGUID) {
                doc?.let { _model.openDocument(it) }
            }
            Page {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // Loading takes precedence over an error, and an error over the file; when all
                    // three are empty the column stays blank.
                    if(isLoadingState.value)
                        LoadingIndicator(Modifier.width(40.dp))
                    else if(errorState.value != null)
                    {
                        PrimaryTextError(errorState.value!!, textAlign = TextAlign.Center)
                    }
                    else if(fileState.value != null)
                        PdfView(fileState.value!!)

                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoped to the activity, so the model outlives fragment recreation and any fragment of
        // that activity receives the same instance.
        _model = ViewModelProvider(requireActivity()) [DocumentViewModel::class.java]
    }
}
