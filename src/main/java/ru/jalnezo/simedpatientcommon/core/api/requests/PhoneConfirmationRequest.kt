package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * token is the MD5 of the phone and keyForPhoneConfirmation.
 */
@Keep
data class PhoneConfirmationRequest(
    val medorgId: Int,
    val phone: String,
    val token: String
)
