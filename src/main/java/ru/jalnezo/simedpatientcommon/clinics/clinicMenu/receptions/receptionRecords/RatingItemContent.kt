/*
 * Draws one rating star as an icon button. RatingBarItem builds a RatingItemContent and calls its
 * LazyItemScope extension invoke, which pairs a click callback for the index with a RatingStarIcon
 * tinted by the current rating.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RatingItemContent(
    private val onRatingChanged: (Float) -> Unit,
    private val enabled: Boolean,
    private val rating: Float
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Keyed on the callback and the index, so the same RatingStarClickCallback is reused
        // across recompositions until either of them changes.
        val onClick = remember(onRatingChanged, index) {
            RatingStarClickCallback(onRatingChanged, index)
        }

        IconButton(
            onClick = onClick,
            enabled = enabled
        ) {
            RatingStarIcon(index, rating)
        }
    }
}

/**
 * One star of RatingBar: index is zero-based, a tap reports index + 1 as the rating.
 */
@Composable
fun LazyItemScope.RatingBarItem(
    index: Int,
    onRatingChanged: (Float) -> Unit,
    enabled: Boolean,
    rating: Float
) {
    with(RatingItemContent(onRatingChanged, enabled, rating)) {
        invoke(index)
    }
}
