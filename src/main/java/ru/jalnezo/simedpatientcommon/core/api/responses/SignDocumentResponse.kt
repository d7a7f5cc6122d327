package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

/**
 * code is sent in debug mode only.
 */
@Keep
data class SignDocumentResponse(
    val success: Boolean = false,
    val code: String? = null
)
