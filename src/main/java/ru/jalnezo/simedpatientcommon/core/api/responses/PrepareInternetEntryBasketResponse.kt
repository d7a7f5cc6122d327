/*
 * Basket reply: sum and sumDiscount may be null and must be checked, while services is an empty
 * list by default.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService

@Keep
data class PrepareInternetEntryBasketResponse(
    val sum: Double? = null,
    val sumDiscount: Double? = null,
    val services: List<InternetEntryBasketService> = emptyList()
)
