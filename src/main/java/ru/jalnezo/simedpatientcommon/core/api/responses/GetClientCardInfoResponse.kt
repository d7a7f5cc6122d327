package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

/**
 * discount is in percent.
 */
@Keep
data class GetClientCardInfoResponse(
    val contractSigned: Boolean = false,
    val discount: Double = 0.0,
    val useBonusPoints: Boolean = false,
    val bonusPoints: Int = 0
)
