/*
 * Reply to code confirmation; accountExist defaults to false and the other fields to null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

@Keep
data class CodeConfirmationResponse(
    val accountExist: Boolean = false,
    val password_test: String? = null,
    val phone: String? = null
)
