/*
 * Draws one history reception record as a row of a lazy list. The row at the given index becomes a
 * history-type record list item with the shared click, payment and install callbacks. A thin
 * divider follows it unless it is the last entry of the history list held in the shared user
 * records state.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.time.Instant
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords

internal class HistoryRecordItem(
    private val items: List<ReceptionRecord>,
    private val useMedicalRecords: Boolean,
    private val onListItemClick: (Instant, String) -> Unit,
    private val onPaymentClick: (Instant, String) -> Unit,
    private val onInstallAppForOnlineReception: () -> Unit,
    private val userRecordsDelegate: State<UserRecords?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        run {
            // An index outside the items list throws.
            val item = items[index]
            ReceptionRecordListItem(
                type = ReceptionRecordType.History,
                it = item,
                useMedicalRecords = useMedicalRecords,
                onListItemClick = onListItemClick,
                onPaymentClick = onPaymentClick,
                onInstallAppForOnlineReception = onInstallAppForOnlineReception,
            )
            // Reads the history list from the shared state, which must be non-null here or !!
            // throws. With two history records, index 0 gets a divider and index 1 does not.
            if (index < userRecordsDelegate.value!!.history.size - 1) {
                Divider()
            }
        }
    }
}
