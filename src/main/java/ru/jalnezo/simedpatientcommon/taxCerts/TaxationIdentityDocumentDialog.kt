/*
 * Shows a bottom sheet saying the certificate for the tax service needs details of an identity
 * document, and offers a button to enter them.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.ModalBottomSheetWithTextButton

//диалог для налоговика или пациента
@Composable
fun TaxationIdentityDocumentDialog(
    onHide: () -> Unit,
    onAccept: () -> Unit,
    isTaxpayer: Boolean = true,
) {
    // The title, body and button label are passed positionally, and the two callbacks go straight
    // through; isTaxpayer defaults to true, while false switches both the body and the label to
    // patient wording.
    ModalBottomSheetWithTextButton(
        "Оформление справки для ФНС",
        if (isTaxpayer) {
            "Для оформления справки " +
                "необходимо указать сведения о документе, удостоверяющем личность налогоплательщика"
        } else {
            "Для оформления справки " +
                "необходимо указать сведения о документе, удостоверяющем личность пациента"
        },
        if (isTaxpayer) {
            "Ввести документ, удостоверяющий личность налогоплательщика"
        } else {
            "Ввести документ, удостоверяющий личность пациента"
        },
        onHide,
        onAccept,
    )
}
