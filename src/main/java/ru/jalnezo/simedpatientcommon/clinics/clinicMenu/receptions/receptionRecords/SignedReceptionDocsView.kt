/*
 * Shows the state of a reception record's signed documents and lets the user open them. It reads
 * the status, error, document list and repeat flag from a ReceptionRecordViewModel, and the saving
 * flag from a DocumentViewModel. Both view models belong to the hosting activity, and the status
 * decides what is drawn. The success button sets a local flag that brings up SelectDocumentDialog
 * over the list. Opening, refreshing and saving are passed up through the three callbacks rather
 * than done here.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun SignedReceptionDocsView(
    onOpenDocument: (ReceptionDocumentEntity) -> Unit,
    onUpdateDocuments: () -> Unit,
    onSaveDocuments: (List<ReceptionDocumentEntity>) -> Unit
) {
    // Because the view models are scoped to the activity and not to this composable, other screens
    // in the same activity get these same instances. The cast fails at runtime if the context is
    // not a ComponentActivity.
    val receptionRecordViewModel: ReceptionRecordViewModel = viewModel(LocalContext.current as ComponentActivity)
    val documentViewModel: DocumentViewModel = viewModel(LocalContext.current as ComponentActivity)

    val status by receptionRecordViewModel.receptionDocsStatus.collectAsState()
    val docsError by receptionRecordViewModel.receptionDocsError.collectAsState()
    val docs by receptionRecordViewModel.receptionDocs.collectAsState()
    val isRepeatFlag by receptionRecordViewModel.isRepeat.collectAsState()
    val isSavingFlag by documentViewModel.isSaving.collectAsState()

    // remember keeps this flag across recompositions only, so it starts at false again whenever
    // this view re-enters composition.
    var showDocsDialog by remember { mutableStateOf(false) }
    if (showDocsDialog) {
        // The dialog gets the current docs and saving flag on every recomposition, and it passes a
        // chosen document straight to onOpenDocument.
        SelectDocumentDialog(
            list = docs,
            onDismiss = { showDocsDialog = false },
            onSelect = onOpenDocument,
            onUpdateDocuments = onUpdateDocuments,
            onSaveAll = onSaveDocuments,
            isSaving = isSavingFlag
        )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
    ) {
        // The error text is drawn on top of whatever the status branch below shows, so an error
        // can appear next to a waiting row or a button.
        if (docsError != null) PrimaryTextError(text = docsError!!)
        when (status) {
            ActionStatus.Sent -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // When isRepeat is true the message says a reply from the clinic is awaited;
                // otherwise it says signing by the medical centre is awaited.
                PrimaryText(
                    text = (if (isRepeatFlag) "Ожидается ответ из клиники... \n" +
                            "После этого документы будут доступны в приложении" else
                        "Ожидается подписание документов со стороны медицинского центра...\n" +
                            "После этого документы будут доступны в приложении"),
                    modifier = Modifier.weight(0.9f)
                )
                LoadingIndicator()
            }
            ActionStatus.Success -> {
                PrimaryButtonSmall(
                    text = "Электронные документы",
                    modifier = Modifier.fillMaxWidth(0.65f),
                    onClick = { showDocsDialog = true }
                )
            }
            // Both error statuses offer only a refresh through onUpdateDocuments, and any other
            // status draws nothing below the error text.
            ActionStatus.Error, ActionStatus.InternalError -> {
                PrimaryButtonSmall(
                    text = "Обновить документы",
                    onClick = { onUpdateDocuments() }
                )
            }
            else -> {}
        }
    }
}
