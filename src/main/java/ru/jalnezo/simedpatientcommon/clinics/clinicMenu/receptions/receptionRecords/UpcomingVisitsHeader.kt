package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords

/**
 * Header row for the upcoming section. The records state must be non-null here, because the !!
 * throws otherwise.
 */
internal class UpcomingVisitsHeader(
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
            // The divider that depends on the waiting list sits in its own group, so it can appear
            // or disappear without disturbing the header.
            composer.startReplaceGroup(-1730727168)
            if (userRecordsDelegate.value!!.waiting.isNotEmpty()) {
                Divider(1.dp)
            }
            composer.endReplaceGroup()
            SectionHeader(
                title = "Предстоящие посещения",
            )
            Divider(1.dp)
        }
    }
}
