/*
 * Request body for a clinic's options; the clinic id is its only field.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class GetOptionsRequest(
    val medorgId: Int
)
