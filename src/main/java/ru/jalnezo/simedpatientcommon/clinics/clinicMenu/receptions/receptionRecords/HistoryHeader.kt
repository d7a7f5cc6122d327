package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords

/**
 * Header row for the history section. The leading divider appears only when the approved list has
 * entries, and null records throw.
 */
internal class HistoryHeader(
    private val userRecordsDelegate: State<UserRecords?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if (changed and 0x51 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.startReplaceGroup(-1730696127)
            if (userRecordsDelegate.value!!.approved.isNotEmpty()) {
                Divider(1.dp)
            }
            // Closes the group opened above before the header is emitted. Starts and ends must
            // stay paired.
            composer.endReplaceGroup()
            SectionHeader(
                title = "История",
            )
            Divider(1.dp)
        }
    }
}
