/*
 * Builds a tax payer form in Compose from three parts: profile fields held in
 * ProfileDataEditViewModel, a local INN field checked by checksum, and identity document fields
 * held in IdentityDocumentEditViewModel. Both view models are keyed to the hosting activity and
 * are reset when the form leaves composition. On confirm, the payer data must validate and at
 * least one of a checksum-valid INN or a valid document must be present. The callback then gets
 * the user, the document or null, and the INN or an empty string.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEdit
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEditViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.FormRow
import ru.jalnezo.simedpatientcommon.profile.newProfile.ProfileDataEdit
import ru.jalnezo.simedpatientcommon.profile.newProfile.ProfileDataEditViewModel
import ru.jalnezo.simedpatientcommon.ui.InfoText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.StringUtils

@Composable
private fun HDivider() = HorizontalDivider(
    thickness = Dp.Hairline,
    color = colorResource(id = R.color.colorLine)
)

/**
 * Accepts only 12-character strings and checks two check digits in turn. Any non-digit makes
 * digitToInt throw, and the catch turns that into false.
 */
private fun validateINN(inn: String): Boolean {
    if (inn.length != 12)
        return false
    //Если вычисленная контрольная сумма равна цифре 11-го разряда, значит, все правильно. При несовпадении вычисленной контрольной суммой и цифрой 11-го разряда ИНН неверный.
    //Если две контрольные суммы равны цифре 12-го разряда, значит, ИНН верный. Если они не совпадают и с 12-м разрядом, то ИНН неверный.
    try {
        // Each weight list ends in 0, so the check digit it guards is multiplied by zero and only
        // the digits before it count. n11 covers indices 0 to 10 and n12 covers indices 0 to 11.
        val n11 = listOf(7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0)
        val n12 = listOf(3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8, 0)

        // Taking the sum mod 11 and then mod 10 folds a remainder of 10 into 0. For example, a
        // weighted sum of 120 gives 120 % 11 = 10 and then 0, so the digit at index 10 must be 0.
        val control11Result = n11.mapIndexed { index, i -> i * inn[index].digitToInt() }
            .fold(0) { sum, el -> sum + el }
            .let { it % 11 }
            .let { it % 10 }

        // The second checksum is computed only when the first one matches.
        if (control11Result != inn[10].digitToInt())
            return false

        val control12Result = n12.mapIndexed { index, i -> i * inn[index].digitToInt() }
            .fold(0) { sum, el -> sum + el }
            .let { it % 11 }
            .let { it % 10 }

        return control12Result == inn[11].digitToInt()

    } catch (e: Exception) {
        return false
    }
}

@Composable
fun AddPayer(onSubmit: (UserDataModel, IdentityDocument?, String) -> Unit) {
    // The cast throws if the context is not a ComponentActivity. Passing the activity as owner
    // makes both view models outlive this composable, which is why they are reset on dispose.
    val c = LocalContext.current as ComponentActivity
    val payerModel = viewModel<ProfileDataEditViewModel>(c)
    val docModel = viewModel<IdentityDocumentEditViewModel>(c)
    var inn by remember { mutableStateOf("") }
    // This flag only drives the error highlight. Any edit sets it back to true, so the error shows
    // until the next keystroke.
    var innValid by remember { mutableStateOf(true) }
    // The Unit key runs the effect once per entry into composition, so the shared view models are
    // cleared each time the form is left.
    DisposableEffect(Unit) {
        onDispose {
            payerModel.reset()
            docModel.reset()
        }
    }

    Column(
        modifier = Modifier
            .padding(horizontal = 15.dp, vertical = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start
    ) {
        TextH3("Налогоплательщик")
        InfoText("Укажите данные налогоплательщика: ФИО, дату рождения, а также ИНН либо данные документа, удостоверяющего личность.")
        ProfileDataEdit(showSexSelect = false, showRole = false, showFieldNames = true)
        HDivider()
        TextH3("ИНН")
        FormRow(title = "ИНН", required = true, fullWidth = false) {
            // The mask only changes the display, grouping 12 digits as 4, 6 and 2. The stored
            // value stays unformatted.
            TextEdit(
                value = inn,
                onValueChange = {
                    inn = StringUtils.numericInputFilter(it, 12)
                    innValid = true
                },
                visualTransformation = MaskVisualTransformation("#### ###### ##"),
                isError = !innValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        HDivider()
        TextH3("Документ, удостоверяющий личность")
        IdentityDocumentEdit()
        PrimaryButtonSmall(
            text = "Подтвердить",
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            // All three results are computed up front, so every validation runs even when an
            // earlier one fails.
            val payerValid = payerModel.validate(true)
            val innCorrect = validateINN(inn)
            val docValid = docModel.validate()
            // An empty INN is not flagged, because a valid document can stand in for it.
            if (innCorrect.not() && inn.isEmpty().not())
                innValid = false
            // For example, a valid payer with an empty INN and a valid document submits that
            // document with "". A correct INN with an invalid document submits null. If both the
            // INN and the document fail, nothing is submitted.
            if (payerValid && (innCorrect || docValid))
                onSubmit(
                    payerModel.user,
                    if (docValid) docModel.getIdentityDocument() else null,
                    if (innCorrect) inn else ""
                )

        }
    }
}
