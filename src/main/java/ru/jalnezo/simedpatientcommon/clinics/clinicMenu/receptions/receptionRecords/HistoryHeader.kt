/*
 * Draws the History section header as a lazy list item, with one-dp dividers around it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords

internal class HistoryHeader(
    private val userRecordsDelegate: State<UserRecords?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        run {
            // The upper divider appears only when approved records exist, separating them from
            // this header. The state value must be non-null here.
            if (userRecordsDelegate.value!!.approved.isNotEmpty()) {
                Divider(1.dp)
            }
            SectionHeader(
                title = "История",
            )
            Divider(1.dp)
        }
    }
}
