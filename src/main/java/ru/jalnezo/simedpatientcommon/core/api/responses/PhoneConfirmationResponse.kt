package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

/**
 * code echoes the SMS code in debug mode only.
 */
@Keep
data class PhoneConfirmationResponse(
    val code: String? = null
)
