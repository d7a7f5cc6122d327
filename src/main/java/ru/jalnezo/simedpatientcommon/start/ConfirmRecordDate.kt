/*
 * Waits half a second, then writes the given date into the shared confirmed-date state.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun confirmRecordDate(
    date: String,
    confirmedRecordDate: MutableState<String>,
) {
    delay(500)
    confirmedRecordDate.value = date
}
