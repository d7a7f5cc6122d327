/*
 * Reply to a password reset request; success defaults to false and code to null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

@Keep
data class ForgotPasswordResponse(
    val success: Boolean = false,
    val code: String? = null
)
