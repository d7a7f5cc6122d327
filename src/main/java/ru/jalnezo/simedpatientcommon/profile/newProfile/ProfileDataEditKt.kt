/*
 * Builds the editable personal-data form for a patient profile in Jetpack Compose: a family-role
 * dropdown, surname, name and patronymic fields, a masked birthdate field with an optional sex
 * selector, and a row shown for underage people. ProfileDataEdit gets a ProfileDataEditViewModel
 * scoped to the hosting activity, collects the model's state values and sends user input back
 * through the model's setters. The model therefore owns all entered data and validity flags, while
 * the composable only remembers whether the role menu is open. FormRow lays out each labelled
 * field and can hide the label.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.annotation.SuppressLint
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.utils.StringUtils
import ru.jalnezo.simedpatientcommon.R

/**
 * Lays out an optional label and a content slot in one vertically centred row spaced by the
 * default padding. When weighted, the label takes 0.3 and the content 0.7 of the width left after
 * spacing. Weights are shared only among weighted children, so with the label hidden the lone 0.7
 * box takes the whole remaining width. The caller's modifier goes on the Row itself, not on the
 * label or the box.
 */
@SuppressLint("UnrememberedMutableState")
@Composable
fun FormRow(
    name: String,
    showName: Boolean = true,
    weighted: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit)
) {
    Row (
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
        verticalAlignment = Alignment.CenterVertically
    ){
        if (showName){
            Text(
                name, modifier = if (weighted){Modifier.weight(0.3f)} else Modifier,
            )
        }
        Box (
            modifier = if (weighted){Modifier.weight(0.7f)} else Modifier
        ){
            content()
        }
    }
}

/**
 * showSexSelect turns on both the sex radio group and the sex guess from the patronymic. showRole
 * turns on the family-role dropdown. showFieldNames shows a side label for each field instead of
 * placeholder text.
 */
@Composable
fun ProfileDataEdit(
    showSexSelect: Boolean = true,
    showRole: Boolean = true,
    showFieldNames: Boolean = false
){
    // The composable must run under a context that is a ComponentActivity, or this cast throws
    // ClassCastException.
    val activity = (LocalContext.current as ComponentActivity)
    val focusManager = LocalFocusManager.current
    // Because the activity is the ViewModelStoreOwner, every composable in that activity that
    // requests ProfileDataEditViewModel this way gets the same instance. Entered data outlives
    // this composable leaving the tree.
    val model: ProfileDataEditViewModel = viewModel (
        activity
    )
    // The only UI state kept here is whether the role menu is open. It resets to false when this
    // composable leaves composition.
    var expanded by remember {
        mutableStateOf(false)
    }
    // The option list is read once and kept for the life of this composition.
    val options = remember {
        FamilyRole.sortedOptions
    }
    // Each value is collected from a StateFlow of the model, so any model update recomposes the
    // fields that read it.
    val name by model.name.collectAsState()
    val surname by model.surname.collectAsState()
    val patronymic by model.patronymic.collectAsState()
    val birthdate by model.birthdate.collectAsState()
    val sex by model.sex.collectAsState()
    val role by model.role.collectAsState()
    val isNameInvalid by model.isNameInvalid.collectAsState()
    val isSurnameInvalid by model.isSurnameInvalid.collectAsState()
    val isPatronymicInvalid by model.isPatronymicInvalid.collectAsState()
    val isBirthdateInvalid by model.isBirthdateInvalid.collectAsState()
    val isUnderage by model.isUnderage.collectAsState()

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Tapping the field toggles the menu. Picking an option stores it in the model and closes
        // the menu, and tapping outside also closes it.
        if (showRole){
            FormRow(name = "Член семьи", showName = showFieldNames) {
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded },
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .height(32.dp)) {

                    // menuAnchor makes this field the anchor that the menu is positioned against.
                    // The field shows the text of the role the model currently holds.
                    TextEdit(
                        text = role.text,
                        onChange = {},
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        editable = true,
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                        },
                    )

                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.cropDropdown()
                    ) {
                        // A divider follows every option, including the last one.
                        options.forEach { theOption ->
                            DropdownMenuItem(
                                text = { androidx.compose.material3.Text(theOption.text) },
                                onClick = {
                                    model.setRole(theOption)
                                    expanded = false
                                },
                                modifier = Modifier.background(Color.White)
                            )
                            HorizontalDivider(
                                color = colorResource(id = R.color.colorLine)
                            )
                        }
                    }
                }
            }
        }


        // Surname, name and patronymic share one pattern: the text comes from the model and each
        // keystroke goes to the matching setter. The model's invalid flag drives the error style,
        // and a placeholder appears only when the side label is hidden. Word capitalisation and
        // the Next action move the user through the fields.
        FormRow(name = stringResource(id = R.string.surname), showName = showFieldNames, weighted = if (showFieldNames){true} else {true}) {
            TextEdit(
                text = surname,
                onChange = { model.setSurname(it) },
                isError = isSurnameInvalid,
                placeholder = if (showFieldNames) null else {
                    { PlaceholderText(text = stringResource(id = R.string.surname)) }
                },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next)
            )
        }
        FormRow(name = stringResource(id = R.string.name), showName = showFieldNames, weighted = if (showFieldNames){true} else {true}) {
            TextEdit(
                text = name,
                onChange = { model.setName(it) },
                isError = isNameInvalid,
                placeholder = if (showFieldNames) null else {
                    { PlaceholderText(text = stringResource(id = R.string.name)) }
                },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next)
            )
        }

        FormRow(name = stringResource(id = R.string.patronimyc), showName = showFieldNames, weighted = if (showFieldNames){true} else {true}) {
            TextEdit(
                text = patronymic,
                onChange = { model.setPatronymic(it) },
                modifier = Modifier.onFocusChanged {
                    // When the patronymic field loses focus with sex selection shown, the helper's
                    // guess sets the sex: true picks male, false picks female. Null leaves the
                    // current choice untouched, so an unrecognised patronymic does not overwrite a
                    // manual pick.
                    if (!it.isFocused && showSexSelect){
                        val patronymic = StringUtils.isMalePatronymic(patronymic)
                        if (patronymic == true){
                            model.setSex(R.string.sex_male)
                        } else if(patronymic == false){
                            model.setSex(R.string.sex_female)
                        }
                    }
                },
                isError = isPatronymicInvalid,
                placeholder = if (showFieldNames) null else {
                    { PlaceholderText(text = stringResource(id = R.string.patronimyc)) }
                },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next)
            )
        }

        // Min intrinsic height makes the row as tall as the minimum height of its tallest child.
        // This lets the radio group's fillMaxHeight match the height of the birthdate field.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The field is drawn through the ##.##.#### mask with a numeric keyboard. The model's
            // setter receives the input and decides whether the birthdate is valid. With side
            // labels shown, the placeholder gives the date format instead of the field name.
            FormRow (name = stringResource(id = R.string.birthdate), showName = showFieldNames, modifier = Modifier.weight(0.9f)){
                TextEdit(
                    text = birthdate,
                    onChange = { model.setBirthdate(it) },
                    modifier = Modifier
                        .weight(0.9f),
                    visualTransformation = MaskVisualTransformation(
                        "##.##.####"
                    ),
                    isError = isBirthdateInvalid,
                    placeholder = {
                        PlaceholderText(text = if (showFieldNames){"дд.мм.гггг"}else{stringResource(id = R.string.birthdate)})
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }

            // The spacer and the radio group appear together. Items are string resource ids, and
            // selectedItem is matched against the model's sex id, which the patronymic handler
            // sets with the same two ids.
            if (showSexSelect){
                Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.default_padding)))
                // After a sex is picked, clearing focus hides the keyboard. If the patronymic
                // field had focus, its focus-loss handler runs first, and the picked sex is set
                // after it.
                RadioButtonGroup(
                    items = listOf(R.string.sex_male, R.string.sex_female),
                    modifier = Modifier.fillMaxHeight(),
                    onSelect = {
                        focusManager.clearFocus()
                        model.setSex(it)
                    },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    selectedItem = sex
                )
            }
        }

        // The row animates in and out, shown only while the model flags the person as underage.
        AnimatedVisibility(visible = isUnderage) {
            FormRow(name = "", showName = showFieldNames) {

            }
        }
    }
}
