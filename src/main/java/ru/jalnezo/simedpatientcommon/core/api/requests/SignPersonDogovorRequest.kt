package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * personBarcode is the signer: the patient, or the main user for a minor.
 */
@Keep
data class SignPersonDogovorRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val requestType: Int,
    val code: String,
    val personBarcode: String
)
