/*
 * Response with a single Boolean flag; the field name keeps its capital S.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

@Keep
data class SuccessResponse (
    val Success: Boolean
)
