/*
 * Confirms a DeleteUserRequest for the same clinic, phone and barcode with a code.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class ConfirmDeleteUserRequest(
    val medorgId: Int,
    val phone: String,
    val barcode: String,
    val code: String
)
