package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * requestType 1 signs with the code; 2 issues the signed documents again.
 */
@Keep
data class SignReceptionDocumentRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val requestType: Int,
    val code: String,
    val personBarcode: String
)
