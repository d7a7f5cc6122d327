package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * One request can name several dataGUIDs; an empty list is not rejected here.
 * The fields are Java fields with defaults, so Java callers may build it empty and set them.
 */
data class DeleteTransferDataRequest(
    @JvmField var medorgId: Int = 0,
    @JvmField var barcode: String = "",
    @JvmField var phone: String = "",
    @JvmField var dataGUIDs: List<String> = emptyList()
)
