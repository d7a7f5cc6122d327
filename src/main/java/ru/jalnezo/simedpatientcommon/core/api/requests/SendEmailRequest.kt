/*
 * Request body pairing an organization id and barcode with phone and email.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class SendEmailRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val email: String
)
