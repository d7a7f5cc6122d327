/*
 * Builds the body of the dialog that confirms cancelling an appointment record. The title and both
 * callbacks go straight to ConfirmationDialog, and the content shows one of three messages. An
 * unpaid record gets only the question. A paid record also gets a refund notice, and that notice
 * includes a link only when the clinic supplies a non-blank refund-rules URL.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

/**
 * clinic may be null. It is read only on the paid branches, where a null clinic behaves like one
 * with no refund link.
 */
@Composable
fun CancelRecordConfirmDialog(
    clinic: MedOrganizationData?,
    isPaid: Boolean,
    onAccept: () -> Unit,
    onDismiss: () -> Unit
) {
    ConfirmationDialog(
        "Отмена записи",
        onAccept = onAccept,
        onDismiss = onDismiss
    ) {
        if (!isPaid) {
            PrimaryText("Вы действительно хотите отменить запись на прием?")
        } else if (clinic?.paymentReturnRulesLink.isNullOrBlank()) {
            Text(
                buildAnnotatedString {

                    append("Вы действительно хотите отменить запись на прием?\n\n")
                    append("Для возврата денег вам потребуется оформить ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("заявление на возврат")
                    }
                    append(".")
                },
                fontSize = 15.sp
            )
        } else {
            Text(
                buildAnnotatedString {
                    append("Вы действительно хотите отменить запись на прием?")
                    append("\n\n")
                    append("Для возврата денег вам потребуется оформить заявление на возврат. Подробнее о правилах возврата денежных средств можно узнать ")
                    // This branch runs only after the check above has ruled out a null or blank
                    // link. Only the words "по ссылке" become clickable, styled with the colorLink
                    // resource.
                    withLink(
                        LinkAnnotation.Url(
                            clinic?.paymentReturnRulesLink ?: "",
                            TextLinkStyles(style = SpanStyle(color = colorResource(id = R.color.colorLink)))
                        )
                    ) {
                        append("по ссылке")
                    }
                    append(".")
                },
                fontSize = 15.sp
            )
        }
    }
}
