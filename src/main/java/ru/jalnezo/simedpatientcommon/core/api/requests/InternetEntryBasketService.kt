/*
 * One service line of a basket request: the service id, count and price.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class InternetEntryBasketService(
    val servId: Int,
    val count: Int,
    val price: Double
)
