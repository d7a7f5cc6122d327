package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * One request can name several dataGUIDs; an empty list is not rejected here.
 */
data class DeleteTransferDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val dataGUIDs: List<String>
)
