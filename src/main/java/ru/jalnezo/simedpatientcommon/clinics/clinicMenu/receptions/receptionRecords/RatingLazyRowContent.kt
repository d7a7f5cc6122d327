/*
 * Fills a lazy row with maxRating star items, each drawn through RatingItemContent with the shared
 * callback, enabled flag and rating.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyListScope

private class RatingLazyRowContent(
    private val maxRating: Int,
    private val onRatingChanged: (Float) -> Unit,
    private val enabled: Boolean,
    private val rating: Float
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Indices run from 0 to maxRating - 1, and a maxRating of 0 adds no items.
        scope.items(maxRating) { index ->
            with(RatingItemContent(onRatingChanged, enabled, rating)) {
                invoke(index)
            }
        }
    }
}
