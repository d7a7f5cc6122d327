package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import java.time.Instant
import kotlin.jvm.functions.Function4
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords

/**
 * Row content comes from items at index, while the divider after it follows the history list in
 * the state. Null records throw.
 */
internal class HistoryRecordItem(
    private val items: List<ReceptionRecord>,
    private val useMedicalRecords: Boolean,
    private val onListItemClick: (Instant, String) -> Unit,
    private val onPaymentClick: (Instant, String) -> Unit,
    private val onInstallAppForOnlineReception: () -> Unit,
    private val userRecordsDelegate: State<UserRecords?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Mark scope and index as changed or unchanged before deciding whether to skip
        var dirty = changed
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Index gets the same treatment as scope. 32 means changed and 16 unchanged, and it is
        // checked only when the caller left it open.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val item = items[index]
            composer.startReplaceGroup(-2111661173)
            ReceptionRecordListItem(
                type = ReceptionRecordType.History,
                it = item,
                useMedicalRecords = useMedicalRecords,
                onListItemClick = onListItemClick,
                onPaymentClick = onPaymentClick,
                onInstallAppForOnlineReception = onInstallAppForOnlineReception,
            )
            composer.startReplaceGroup(-1730670402)
            // With 4 history records, dividers follow indices 0 to 2 but not 3, so no line trails
            // the final row.
            if (index < userRecordsDelegate.value!!.history.size - 1) {
                Divider()
            }
            composer.endReplaceGroup()
            // Closes the outer group opened before the row. Ends run innermost first.
            composer.endReplaceGroup()
        }
    }
}
