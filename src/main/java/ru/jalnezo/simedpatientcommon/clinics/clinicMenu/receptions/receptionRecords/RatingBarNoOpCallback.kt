/*
 * A rating callback that accepts any Float value and does nothing with it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

private object RatingBarNoOpCallback : (Float) -> Unit {
    override fun invoke(rating: Float) {}
}
