/*
 * Stores the user's review text and rating on the reception record, shows a confirmation toast,
 * reloads the user's records and then navigates back, in that order.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Context
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Review
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

private class SubmitReviewAction(
    private val receptionRecord: ReceptionRecord,
    private val context: ComponentActivity,
    private val recordsModel: ReceptionRecordsViewModel,
    private val navigateBack: () -> Unit,
    private val reviewState: MutableState<String>,
    private val ratingState: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // Creates an empty Review only when none exists, so an existing review has its fields
        // overwritten in place.
        if (receptionRecord.review == null) {
            receptionRecord.review = Review()
        }
        receptionRecord.review?.apply {
            review = reviewState.value
            // The Float rating is truncated toward zero, so 4.0 becomes 4 and 3.7 becomes 3.
            rating = ratingState.floatValue.toInt()
            date = DateTimeHelper().getShortDottedDate()
        }
        context.runOnUiThread {
            Toast.makeText(
                context,
                "Сообщение отправлено. Спасибо за обратную связь.",
                Toast.LENGTH_LONG
            ).show()
        }
        // The activity is passed as a Context to start the records reload, and this happens before
        // navigating away from the screen.
        recordsModel.userRecordsLoading(context as Context)
        navigateBack.invoke()
    }
}
