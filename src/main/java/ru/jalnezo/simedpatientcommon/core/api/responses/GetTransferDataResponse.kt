package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * The transferred file, Base64-encoded.
 */
data class GetTransferDataResponse(
    @JvmField val data: String? = null
)
