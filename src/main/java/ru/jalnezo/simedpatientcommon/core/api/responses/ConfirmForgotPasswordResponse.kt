package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

/**
 * password is the new password, shown to the user.
 */
@Keep
data class ConfirmForgotPasswordResponse(
    val success: Boolean = false,
    val password: String? = null
)
