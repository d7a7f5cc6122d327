package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Names a single dataGUID, while DeleteTransferDataRequest takes a list.
 * The fields are Java fields with defaults, so Java callers may build it empty and set them.
 */
data class GetTransferDataRequest(
    @JvmField var medorgId: Int = 0,
    @JvmField var barcode: String = "",
    @JvmField var phone: String = "",
    @JvmField var dataGUID: String = ""
)
