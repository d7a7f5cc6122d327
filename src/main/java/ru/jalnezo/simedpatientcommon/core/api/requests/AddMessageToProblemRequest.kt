package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * A message to a support ticket: contentType 1 is text, 2 an image in Base64.
 */
@Keep
data class AddMessageToProblemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemId: Long,
    val message: String,
    val contentType: Int
)
