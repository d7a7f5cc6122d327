/*
 * Ties the internet record idr to the message it was made from.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class OnCreateRecordFromMessageRequest(
    val medorganizationId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Int,
    val idr: Int
)
