/*
 * Shows a modal bottom sheet that lists reception documents and reports the user's choice through
 * callbacks. A null list shows a loading state, an empty list shows an error label, and a
 * non-empty list shows one clickable row per document. Picking a row or pressing the update button
 * first animates the sheet closed, then calls onDismiss, then the matching callback. The update
 * and save-all buttons appear only when their callbacks are given, and isSaving switches the save
 * button's label, icon and enabled state.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonScaleable
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * onUpdateDocuments and onSaveAll default to null, which hides their buttons; the caller owns the
 * list and isSaving and must recompose with new values for the sheet to change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectDocumentDialog(
    list: List<ReceptionDocumentEntity>?,
    onDismiss: () -> Unit,
    onSelect: (document: ReceptionDocumentEntity) -> Unit,
    onUpdateDocuments: (() -> Unit)? = null,
    onSaveAll: ((documents: List<ReceptionDocumentEntity>) -> Unit)? = null,
    isSaving: Boolean = false
) {
    // Gives the click handlers a scope to run the suspending hide() animation in.
    val scope = rememberCoroutineScope()
    // With partial expansion skipped, the sheet opens straight to full height and has no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite)
    ) {
        TextH3(
            text = "Просмотр документов",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.default_padding)))
        // This branch covers both null and empty lists; the check inside tells the two apart.
        if (list.isNullOrEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(
                    dimensionResource(id = R.dimen.default_padding)
                ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // null means the documents are still loading
                if (list == null) {
                    LoadingIndicator(modifier = Modifier.width(40.dp))
                    SecondaryText(text = "Загрузка данных")
                } else {
                    PrimaryTextError(text = "Документы не найдены")
                }
            }
        } else {
            // The minimum height stops the sheet from shrinking to a sliver when only one or two
            // documents are listed.
            LazyColumn(
                modifier = Modifier
                    .heightIn(min = 250.dp)
                    .padding(horizontal = 15.dp),
            ) {
                items(list) { doc ->
                    Row(
                        modifier = Modifier
                            .padding(vertical = 8.dp)
                            .fillMaxWidth()
                            .clickable {
                                // hide() suspends until the closing animation ends, and
                                // invokeOnCompletion runs after the job finishes, even if it is
                                // cancelled. So onDismiss always comes before onSelect, and both
                                // run only after the sheet has stopped moving.
                                scope.launch { sheetState.hide() }.invokeOnCompletion {
                                    onDismiss()
                                    onSelect(doc)
                                }
                            },
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The suffix check is case-sensitive: "scan.pdf" gets the PDF icon, but
                        // "scan.PDF" falls back to the list icon.
                        Image(
                            painter = painterResource(
                                id = if (doc.fileName.endsWith("pdf")) R.drawable.ic_pdf else R.drawable.ic_list
                            ),
                            contentDescription = null,
                            modifier = Modifier.width(32.dp)
                        )
                        PrimaryText(text = doc.title)
                    }
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            if (onUpdateDocuments != null) {
                // When the save button is also shown, fill = true splits the row evenly between
                // the two buttons. When this button is alone, fill = false lets it keep its
                // natural width, and the row centres it.
                PrimaryButtonScaleable(
                    text = "Обновить",
                    modifier = Modifier.weight(1f, fill = onSaveAll != null),
                    onClick = {
                        scope.launch { sheetState.hide() }.invokeOnCompletion {
                            onDismiss()
                            onUpdateDocuments()
                        }
                    }
                )
            }
            // The gap is added only when both buttons are present, so a lone button gets no extra
            // offset.
            if (onUpdateDocuments != null && onSaveAll != null) Spacer(modifier = Modifier.width(15.dp))
            if (onSaveAll != null) {
                // The button gets enabled = false whenever the list is null or empty, which is
                // exactly when list!! in onClick would throw. Unlike the other actions, it does
                // not hide the sheet or call onDismiss, so the sheet stays open while isSaving
                // changes the label and spinner.
                PrimaryButtonScaleable(
                    text = if (!isSaving) "Сохранить все" else "Сохранение ...",
                    modifier = Modifier.weight(1f, fill = onUpdateDocuments != null),
                    enabled = !list.isNullOrEmpty() && !isSaving,
                    icon = {
                        if (isSaving)
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = colorResource(R.color.colorWhite),
                                strokeWidth = 3.dp,
                                trackColor = Color.Transparent
                            )
                        else
                            Icon(
                                painter = painterResource(id = R.drawable.ic_download),
                                contentDescription = null,
                                tint = colorResource(R.color.colorWhite)
                            )
                    },
                    onClick = {
                        onSaveAll(list!!)
                    }
                )
            }
        }
        // SDK_INT above Q means API 30 and newer, which get 15dp of bottom space; API 29 and older
        // get 40dp.
        Spacer(Modifier.height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 15.dp else 40.dp))
        // Adds the navigation bar inset height as padding, so the buttons end above the system bar
        // rather than under it.
        Spacer(Modifier.navigationBarsPadding())
    }
}
