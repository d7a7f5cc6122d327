/*
 * Renders a Compose form for adding a patient profile: a family-role dropdown (or, outside
 * family-member mode, a read-only phone), surname, name, patronymic, birthdate digits and a sex
 * choice, plus a personal-data consent checkbox and a confirm button. All field values live in
 * remembered MutableStates. Each edit handler filters the input, clears that field's error flag
 * and marks the form as edited, while validateInput raises error flags for empty or unparseable
 * fields. Tapping the highlighted consent words validates first, then either hands a fresh
 * UserDataModel to onRequestPersonalAgreement or just reopens PersonalAgreementDialog, whose
 * callbacks set the checkbox. Confirm is enabled only while the checkbox is ticked, and it builds
 * the final model for onSubmit.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.PersonalAgreementDialog
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.crop
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Keeps only characters for which isLetter is true, so digits, spaces and hyphens are dropped:
 * "Анна-Мария 2" becomes "АннаМария". The three name fields run it on every keystroke and paste.
 */
private fun letterInputFilter(
    typingText: String
): String {
    return typingText.filter { it.isLetter() }
}

/**
 * Non-digits are stripped and the rest cut to length: "12a4" becomes "124", and with 8 the paste
 * "12.03.1990" becomes "12031990".
 */
private fun numericInputFilter(typed: String, length: Int): String {
    return StringUtils.numericInputFilter(typed, length)
}

/**
 * A horizontal gap as wide as the column's vertical spacing. It sits between the birthdate field
 * and the sex buttons, and between the checkbox and its text.
 */
@Composable
private fun HPadding() {
    Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding)))
}

/**
 * familyMemberMode chooses between the role dropdown and the phone field at the top.
 * personalAgreement and personalAgreementError are only forwarded to the dialog. The model sent to
 * onRequestPersonalAgreement has no Role or Phone, while the one sent to onSubmit can carry both.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddNewProfileForm(
    familyMemberMode: Boolean = true,
    phone: String? = null,
    onSubmit: (UserDataModel) -> Unit = {},
    onRequestPersonalAgreement: (UserDataModel) -> Unit = {},
    personalAgreement: DocumentData? = null,
    personalAgreementError: String? = null
) {

    // Whether the role menu is open. The anchor toggles it, and a dismiss or a pick closes it.
    val familyStatusMenuState = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    // Starts at FamilyRole.Other. The anchor field shows its text, and its type becomes Role on
    // submit.
    val familyStatus = remember { mutableStateOf(FamilyRole.Other) }
    val familyStatusItems = remember { FamilyRole.sortedOptions }

    val name = remember { mutableStateOf("") }
    val surname = remember { mutableStateOf("") }
    val patronymic = remember { mutableStateOf("") }
    val personBirthdate = remember { mutableStateOf("") }
    // Holds a string resource id, not a flag. The same id is the radio group's selected item and
    // is compared with R.string.sex_male when Gender is built.
    val personSex = remember { mutableIntStateOf(R.string.sex_male) }

    // Consent checkbox state. The dialog callbacks can also set it, and it gates the confirm
    // button.
    val ucConfirm = remember { mutableStateOf(false) }

    // These flags drive each field's isError. validateInput only ever sets them, and only an edit
    // that leaves the field non-empty clears them.
    val inValidName = remember { mutableStateOf(false) }
    val inValidSurname = remember { mutableStateOf(false) }
    val inValidPatronymic = remember { mutableStateOf(false) }
    val inValidBirthdate = remember { mutableStateOf(false) }

    // Rebuilt on every recomposition. Only the coloured words carry the "policy" annotation, so
    // the click handler reacts to taps on them alone.
    val ucConfirmText =
        buildAnnotatedString {
            append("Соглашаюсь на обработку ")
            pushStringAnnotation("policy", "")
            withStyle(SpanStyle(color = colorResource(id = R.color.colorPrimary))) {
                append("персональных данных")
            }
            pop()
        }
    val showPersonalAgreement = remember { mutableStateOf(false) }

    // True while the form has been edited since the last validation
    val validated = remember { mutableStateOf(true) }

    // Flags empty name parts and any birthdate for which DateUtils.validateDate returns null, then
    // returns true only if all four flags are clear. A flag raised by an earlier call stays raised
    // until that field is edited. A partial date such as "1203" clears its flag on edit but is
    // flagged again here. Setting validated to false records that nothing has changed since this
    // check.
    val validateInput = {
        if (name.value.isEmpty()) inValidName.value = true
        if (surname.value.isEmpty()) inValidSurname.value = true
        if (patronymic.value.isEmpty()) inValidPatronymic.value = true
        if (DateUtils.validateDate(personBirthdate.value) == null) inValidBirthdate.value = true

        validated.value = false
        !inValidName.value && !inValidSurname.value && !inValidPatronymic.value && !inValidBirthdate.value
    }

    // Clearing focus ends text editing first; if the patronymic field held focus, this also fires
    // its focus handler.
    fun onUcConfirmChange() {
        focusManager.clearFocus()
        ucConfirm.value = !ucConfirm.value
    }

    // The two middle lambdas untick and tick the checkbox, and the trailing one hides the dialog.
    if (showPersonalAgreement.value) {
        PersonalAgreementDialog(
            personalAgreement,
            personalAgreementError,
            { ucConfirm.value = false },
            { ucConfirm.value = true },
        ) { showPersonalAgreement.value = false }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (familyMemberMode) {
            // onExpandedChange ignores the value it is passed and just flips the open state.
            ExposedDropdownMenuBox(
                expanded = familyStatusMenuState.value,
                onExpandedChange = { familyStatusMenuState.value = !familyStatusMenuState.value },
                modifier = Modifier
                    .padding(top = 7.dp)
                    .height(32.dp)
            ) {
                // Read-only with a no-op onValueChange, so the role can change only through the
                // menu; menuAnchor positions the menu against this field.
                TextEdit(
                    familyStatus.value.text, {},
                    leadingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = familyStatusMenuState.value)
                    },
                    readOnly = true,
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = familyStatusMenuState.value,
                    onDismissRequest = { familyStatusMenuState.value = false },
                    modifier = Modifier
                        .crop(vertical = 8.dp)
                        .clip(RoundedCornerShape(8.dp))
                ) {
                    familyStatusItems.forEach { item ->
                        DropdownMenuItem(text = { Text(item.text) }, onClick = {
                            familyStatus.value = item
                            familyStatusMenuState.value = false
                        })
                    }
                }
            }
        } else {
            // The field cannot be edited, and a null phone shows as empty.
            TextEdit(
                phone ?: "", {},
                visualTransformation = MaskVisualTransformation("+7 (###) ###-##-##"),
                readOnly = true
            )
        }
        TextEdit(
            surname.value, {
                // The filtered text replaces the state, so rejected characters never appear. The
                // flag clears once anything remains, and validated = true makes the next consent
                // tap rebuild the request model.
                surname.value = letterInputFilter(it)
                if (surname.value.isNotEmpty()) inValidSurname.value = false
                validated.value = true
            },
            placeholder = { Text("Фамилия") }, isError = inValidSurname.value,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
        )
        TextEdit(
            name.value, {
                name.value = letterInputFilter(it)
                if (name.value.isNotEmpty()) inValidName.value = false
                validated.value = true
            },
            placeholder = { Text("Имя") }, isError = inValidName.value,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
        )
        TextEdit(
            patronymic.value,
            {
                patronymic.value = letterInputFilter(it)
                if (patronymic.value.isNotEmpty()) inValidPatronymic.value = false
                validated.value = true
            },
            Modifier
                .onFocusChanged {
                    // Runs whenever focus leaves the field, including when the checkbox or the
                    // radio group calls clearFocus.
                    if (!it.isFocused) {
                        // isMalePatronymic may return null, and then the selected sex stays as it
                        // is. Otherwise the selection is replaced by the male or female id.
                        StringUtils.isMalePatronymic(patronymic.value)?.apply {
                            when (this) {
                                true -> R.string.sex_male
                                false -> R.string.sex_female
                            }.also { id -> personSex.intValue = id }
                        }
                    }
                },
            placeholder = { Text("Отчество") },
            isError = inValidPatronymic.value,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
        )
        // IntrinsicSize.Min makes the row as tall as its tallest child, so the radio group's
        // fillMaxHeight matches the text field.
        Row(modifier = Modifier.height(IntrinsicSize.Min)) {
            TextEdit(
                personBirthdate.value,
                {
                    // At most 8 digits are kept and stored raw, e.g. "12031990", which the mask
                    // displays as "12.03.1990" and validateDate later receives.
                    personBirthdate.value = numericInputFilter(it, 8)
                    // Any non-empty value clears the error, even an incomplete date; validateInput
                    // flags it again on the next check.
                    if (personBirthdate.value.isNotEmpty()) inValidBirthdate.value = false
                    validated.value = true
                },
                modifier = Modifier.weight(0.9f),
                placeholder = { Text("Дата рождения") },
                isError = inValidBirthdate.value,
                visualTransformation = MaskVisualTransformation("##.##.####"),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number
                )
            )
            HPadding()
            // Picking a sex sets the id, clears focus and counts as an edit, so the next consent
            // tap builds a new request model.
            RadioButtonGroup(
                items =
                listOf(R.string.sex_male, R.string.sex_female),
                modifier = Modifier.fillMaxHeight(), onSelect = {
                    personSex.intValue = it
                    focusManager.clearFocus()
                    validated.value = true
                }, selectedItem = personSex.intValue,
                contentPadding = PaddingValues(8.dp, 4.dp)
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = dimensionResource(R.dimen.default_control_padding)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Turns off the minimum touch-target padding so the checkbox sits tight against its
            // text.
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                Checkbox(
                    checked = ucConfirm.value,
                    onCheckedChange = { onUcConfirmChange() },
                    colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.colorPrimary))
                )
            }
            HPadding()
            ClickableText(
                text = ucConfirmText, style = TextStyle(
                    fontSize =
                    dimensionResource(R.dimen.default_text_size).value.sp
                )
            ) {
                // it is the tapped character offset. When that offset has no "policy" annotation
                // the list is empty and nothing happens.
                ucConfirmText.getStringAnnotations("policy", it, it).firstOrNull()
                    ?.also {
                        // Read before validateInput runs, because validateInput resets validated
                        // to false.
                        val isFirstValidation = validated.value
                        if (validateInput()) {
                            // Request the agreement again only after the form data has changed
                            if (!isFirstValidation) {
                                showPersonalAgreement.value = true
                            } else {
                                // Only the first letter of each name part is title-cased: "иван"
                                // becomes "Иван" and the rest is untouched. Gender here is "муж"
                                // or "жен", and Role and Phone are left unset.
                                val userDataModel = UserDataModel()
                                userDataModel.Name =
                                    name.value.replaceFirstChar { str -> str.titlecase() }
                                userDataModel.Surname =
                                    surname.value.replaceFirstChar { str -> str.titlecase() }
                                userDataModel.Patronymic =
                                    patronymic.value.replaceFirstChar { str -> str.titlecase() }
                                userDataModel.Gender =
                                    if (personSex.intValue == R.string.sex_male) "муж" else "жен"
                                // validateInput has just confirmed that this call returns non-null
                                // for the current digits.
                                userDataModel.Birthdate =
                                    DateUtils.validateDate(personBirthdate.value, "yyyy-MM-dd")
                                onRequestPersonalAgreement(userDataModel)
                                showPersonalAgreement.value = true
                            }
                        }
                    }
            }
        }
        // Set only after validation passes and never reset, so after one submit the button stays
        // disabled for the life of this composition.
        val submitted = remember { mutableStateOf(false) }
        PrimaryButton(
            modifier = Modifier.fillMaxWidth(0.6f),
            text = stringResource(id = R.string.confirm),
            enabled = ucConfirm.value && !submitted.value,
            onClick = {
                if (validateInput()) {
                    // Set before the model is built, so the next recomposition disables the button
                    // even though onSubmit runs right after.
                    submitted.value = true
                    val userDataModel = UserDataModel()
                    userDataModel.Name =
                        name.value.replaceFirstChar { str -> str.titlecase() }
                    userDataModel.Surname =
                        surname.value.replaceFirstChar { str -> str.titlecase() }
                    userDataModel.Patronymic =
                        patronymic.value.replaceFirstChar { str -> str.titlecase() }
                    userDataModel.Birthdate =
                        DateUtils.validateDate(personBirthdate.value, "yyyy-MM-dd")
                    // Gender uses "M" or "W" here, unlike the "муж"/"жен" of the agreement
                    // request.
                    userDataModel.Gender = if (personSex.intValue == R.string.sex_male) "M" else "W"
                    userDataModel.Role = familyStatus.value.type
                    // When phone is null, Phone keeps whatever UserDataModel holds by default.
                    if (phone != null) userDataModel.Phone = phone
                    onSubmit(userDataModel)
                }
            }
        )
    }
}
