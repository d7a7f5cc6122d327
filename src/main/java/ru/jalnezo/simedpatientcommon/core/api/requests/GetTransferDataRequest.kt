package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Names a single dataGUID, while DeleteTransferDataRequest takes a list.
 */
data class GetTransferDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val dataGUID: String
)
