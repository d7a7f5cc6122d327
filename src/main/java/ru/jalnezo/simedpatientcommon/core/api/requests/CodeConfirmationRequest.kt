/*
 * Request body carrying a confirmation code together with the phone and its prefix.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class CodeConfirmationRequest(
    val medorgId: Int,
    val code: String,
    val phone: String,
    val phonePrefix: String
)
