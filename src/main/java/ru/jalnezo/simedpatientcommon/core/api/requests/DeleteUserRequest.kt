/*
 * Asks to delete the user given by this clinic, phone and barcode.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class DeleteUserRequest(
    val medorgId: Int,
    val phone: String,
    val barcode: String
)
