package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * timeStart lists the chosen cells as "HH:mm-HH:mm; ...". mainBarcode is set only when the
 * clinic records on the main patient card.
 */
@Keep
data class CreateInternetRecordRequest(
    val medorganizationId: Int,
    val doctorId: Int,
    val branchId: Int,
    val workerId: Int,
    val fio: String,
    val dateStart: String,
    val timeStart: String?,
    val barcode: String,
    val phone: String,
    val isRemote: Boolean,
    val sum: Double?,
    val servicesString: List<InternetRecordContextRow>,
    val mainBarcode: String? = null
)
