/*
 * Asks for a basket built for this branch, worker, doctor, start date and remote flag. services
 * may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class PrepareInternetEntryBasketRequest(
    val medorganizationId: Int,
    val barcode: String,
    val phone: String,
    val branchId: Int,
    val workerId: Int,
    val doctorId: Int,
    val isRemote: Boolean,
    val selectedDateStart: String,
    val services: List<InternetEntryBasketService>?
)
