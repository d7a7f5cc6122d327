/*
 * Reply to adding a message; unset, it reads as failure with messageId 0.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

@Keep
data class AddMessageToProblemResponse(
    val success: Boolean = false,
    val messageId: Long = 0
)
