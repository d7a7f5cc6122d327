/*
 * Draws the upcoming visits section header as a lazy list item. A one-dp divider always follows
 * the header, and another precedes it only when waiting records exist in the shared user records
 * state.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords

internal class UpcomingVisitsHeader(
    private val userRecordsDelegate: State<UserRecords?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        run {
            // The divider that depends on the waiting list can appear
            // or disappear without disturbing the header.
            if (userRecordsDelegate.value!!.waiting.isNotEmpty()) {
                Divider(1.dp)
            }
            SectionHeader(
                title = "Предстоящие посещения",
            )
            // This lower divider is drawn whatever the record lists hold.
            Divider(1.dp)
        }
    }
}
