/*
 * Uses the unread drawable for any positive count. Zero or a negative count shows the plain notify
 * icon.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.MutableIntState
import ru.jalnezo.simedpatientcommon.R

internal suspend fun updateNotificationsIcon(count: Int, notificationsIcon: MutableIntState) {
    notificationsIcon.intValue = if (count > 0) R.drawable.ic_unread_notify
    else R.drawable.ic_notify
}
