/*
 * Shows a modal bottom sheet with the basic details of one reception record and a button that
 * leads to the full record. Both ways out run the sheet's hide animation before calling the
 * caller's callbacks. onDismiss clears the caller's state and so removes the sheet. The button
 * path calls onDismiss and then onNavigateToRecord.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordBasicInfo
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.ui.BottomSheetPadding

/**
 * Text content for a button's RowScope slot, drawn in the primary colour at 18 sp.
 */
internal val moreButtonContent: @Composable RowScope.() -> Unit = {

    Text(
        text = "Подробнее",
        color = colorResource(id = R.color.colorPrimary),
        fontSize = 18.sp
    )
}

@Composable
internal fun ReceptionRecordBottomSheet(
    record: ReceptionRecord,
    onDismiss: () -> Unit,
    onNavigateToRecord: (ReceptionRecord) -> Unit
) {

    val scope = rememberCoroutineScope()

    val state = rememberModalBottomSheetState()

    ModalBottomSheet(
        onDismissRequest = {
            scope.launch {
                // hide suspends until the sheet has animated away, and only then does onDismiss
                // remove it from the caller's composition; calling onDismiss first would drop the
                // sheet without that animation.
                state.hide()
                onDismiss()
            }
        },
        containerColor = colorResource(R.color.colorWhite)
    ) {

        ReceptionRecordBasicInfo(
            receptionType = record.recordType,
            record = record,
            modifier = Modifier.padding(
                horizontal = 15.dp,
                vertical = 10.dp
            ))

        TextButton(
            onClick = {
                scope.launch {
                    state.hide()
                }.invokeOnCompletion {
                    onDismiss()
                    onNavigateToRecord(record)
                }
            },
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            Text(text = "К записи")
        }

        BottomSheetPadding()
    }
}
