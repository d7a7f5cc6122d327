package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * All reception records of the patient; branchId 0 is any branch.
 */
@Keep
data class ReceptionRecordsRequest(
    val medorgId: Int,
    val branchId: Int,
    val barcode: String,
    val phone: String
)
