/*
 * Asks to sign a document for this clinic and phone, with a token.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class SignDocumentRequest(
    val medorgId: Int,
    val phone: String,
    val token: String
)
