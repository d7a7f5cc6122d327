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
 * Row content comes from items at index, while the divider after it follows the approved list in
 * the state. Null records throw.
 */
internal class ApprovedRecordItem(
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
        // Same scope check as for the other rows. 4 means changed and 2 unchanged, and the check
        // runs only when the caller left it open.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val item = items[index]
            composer.startReplaceGroup(-2112609463)
            ReceptionRecordListItem(
                type = ReceptionRecordType.Approved,
                it = item,
                useMedicalRecords = useMedicalRecords,
                onListItemClick = onListItemClick,
                onPaymentClick = onPaymentClick,
                onInstallAppForOnlineReception = onInstallAppForOnlineReception,
            )
            // Inner group for the conditional divider. It must close before the outer group ends.
            composer.startReplaceGroup(-1730700961)
            // With 2 approved records, only index 0 gets a divider, so no line trails the last
            // row.
            if (index < userRecordsDelegate.value!!.approved.size - 1) {
                Divider()
            }
            composer.endReplaceGroup()
            composer.endReplaceGroup()
        }
    }
}
