/*
 * Reply to creating an order whose three parts are each nullable, so callers must check each one;
 * @Keep keeps their names through code shrinking.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Order
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

@Keep
data class CreateOrderResponse(
    val document: DocumentData? = null,
    val order: Order? = null,
    val internetEntryGUID: String? = null
)
