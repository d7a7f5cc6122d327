/*
 * Request body that checks one pending action, by its GUID, for one patient card.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class CheckActionForMobileRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val GUID: String
)
