/*
 * One row of servicesString in CreateInternetRecordRequest: position, service id, count and price.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class InternetRecordContextRow(
    val position: Int,
    val id: Int,
    val count: Int,
    val price: Double
)
