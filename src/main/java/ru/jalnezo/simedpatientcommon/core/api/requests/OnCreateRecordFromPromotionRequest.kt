/*
 * Ties the internet record idr to the promotion it was made from.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class OnCreateRecordFromPromotionRequest(
    val medorganizationId: Int,
    val barcode: String,
    val phone: String,
    val promoId: Int,
    val idr: Int
)
