/*
 * Reply to a request for a signing code; success defaults to false.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

@Keep
data class SignDocumentConfirmationRequestResponse(
    val success: Boolean = false
)
