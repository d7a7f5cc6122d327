/*
 * Reply to creating a problem; problemId stays 0 when none is given.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

@Keep
data class CreateProblemResponse(
    val problemId: Long = 0
)
