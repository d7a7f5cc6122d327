/*
 * Turns a zero-based star index into a one-based rating, so tapping the star at index 2 reports
 * 3.0.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

internal class RatingStarClickCallback(
    private val onRatingChanged: (Float) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onRatingChanged((index + 1).toFloat())
    }
}
