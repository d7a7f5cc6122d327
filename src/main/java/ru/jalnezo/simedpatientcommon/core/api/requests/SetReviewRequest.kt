/*
 * Sends the rating and the review text for the visit recordGUID of this patient.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
data class SetReviewRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val rating: Int,
    val review: String
)
