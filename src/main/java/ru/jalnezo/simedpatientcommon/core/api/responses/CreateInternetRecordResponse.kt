/*
 * Reply to creating a record; by default success is false, idr is 0 and both strings are null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

@Keep
data class CreateInternetRecordResponse(
    val success: Boolean = false,
    val idr: Int = 0,
    val guid: String? = null,
    val errorMessage: String? = null
)
