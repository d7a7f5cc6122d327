package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * A new support ticket.
 */
@Keep
data class CreateProblemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val categoryId: Int,
    val topic: String,
    val description: String = ""
)
