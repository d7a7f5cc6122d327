package ru.jalnezo.simedpatientcommon.core.actions.models

/**
 * Data of the cancel_record_response action.
 */
data class CancelRecordResponseData(
    val success: Boolean = false,
    val error: String? = null
)
