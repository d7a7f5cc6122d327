/*
 * Carries the code that confirms a document signing, together with the phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class SignDocumentConfirmationRequest(
    val medorgId: Int,
    val phone: String,
    val code: String
)
