/*
 * Request body asking for the card info of one patient in one clinic.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class GetClientCardInfoRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
