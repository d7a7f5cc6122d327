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
 * Row content comes from items at index, but whether a trailing divider follows is decided by the
 * waiting list held in the state.
 */
internal class WaitingRecordItem(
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
        // When these bits are zero the caller gave no verdict on scope, so the composer compares
        // it. 4 marks it changed and 2 marks it unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips only when scope and index are both marked unchanged and the composer allows
        // skipping.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val item = items[index]
            composer.startReplaceGroup(-2113569781)
            ReceptionRecordListItem(
                type = ReceptionRecordType.Waiting,
                it = item,
                useMedicalRecords = useMedicalRecords,
                onListItemClick = onListItemClick,
                onPaymentClick = onPaymentClick,
                onInstallAppForOnlineReception = onInstallAppForOnlineReception,
            )
            composer.startReplaceGroup(-1730731970)
            // Every row but the last gets a divider. With 3 waiting records, indices 0 and 1 get
            // one and index 2 does not. An empty list gives none, since size - 1 is -1.
            if (index < userRecordsDelegate.value!!.waiting.size - 1) {
                Divider()
            }
            composer.endReplaceGroup()
            composer.endReplaceGroup()
        }
    }
}
