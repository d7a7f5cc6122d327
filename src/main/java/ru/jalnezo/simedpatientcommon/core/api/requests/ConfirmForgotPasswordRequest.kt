package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * token carries the phone prefix of the login (phone_prefix_for_token).
 */
@Keep
data class ConfirmForgotPasswordRequest(
    val medorgId: Int,
    val phone: String,
    val code: String,
    val token: String
)
