package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * One reception record of the patient, by its GUID; branchId 0 is any branch.
 */
@Keep
data class ReceptionRecordRequest(
    val medorgId: Int,
    val branchId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String
)
