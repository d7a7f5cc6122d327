package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * The pending actions of one patient (barcode); phone is the main user's.
 */
@Keep
data class CheckActionsForMobileRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val GUIDs: List<String>?
)
