/*
 * A Compose form edits an identity document. A dropdown picks the document type, and text fields
 * edit the serial, number, issue date and issuer, plus the issuer code for PassportRF only. All
 * field values, validation flags and per-type input options come from StateFlows on
 * IdentityDocumentEditViewModel, and every edit goes back through its setters. The composable
 * itself keeps only the dropdown's expanded flag. With a document, init loads it; without one,
 * setType applies the given default type.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.newProfile.FormRow
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentityDocumentEdit(document: IdentityDocument? = null, type: IdentityDocumentType = IdentityDocumentType.PassportRF, enabled: Boolean = true) {
    // The cast requires the local context to be a ComponentActivity; any other context makes it
    // throw ClassCastException.
    val context = LocalContext.current as ComponentActivity
    // Passing the activity as the owner scopes the view model to the activity, so any composable
    // in that activity requesting this type gets the same instance and state. Extras come from the
    // activity's defaults when it provides a default factory, otherwise empty.
    val viewModel: IdentityDocumentEditViewModel = viewModel(context,
        extras = when (context) {
            is HasDefaultViewModelProviderFactory -> context.defaultViewModelCreationExtras
            else -> CreationExtras.Empty
        }
    )

    // The sorted option list is read once and kept across recompositions.
    val options = remember { IdentityDocumentType.sortedOptions }
    var expanded by remember { mutableStateOf(false) }
    // Each collected flow triggers recomposition when the view model changes that value, so the
    // form always mirrors view-model state.
    val documentType by viewModel.type.collectAsState()
    val serial by viewModel.serial.collectAsState()
    val number by viewModel.number.collectAsState()
    val issuedDate by viewModel.issuedDate.collectAsState()
    val issuedBy by viewModel.issuedBy.collectAsState()
    val issuerCode by viewModel.issuerCode.collectAsState()
    val isSerialInvalid by viewModel.isSerialInvalid.collectAsState()
    val isNumberInvalid by viewModel.isNumberInvalid.collectAsState()
    val isIssuedByInvalid by viewModel.isIssuedByInvalid.collectAsState()
    val isIssuedDateInvalid by viewModel.isIssuedDateInvalid.collectAsState()
    val isIssuerCodeInvalid by viewModel.isIssuerCodeInvalid.collectAsState()
    val inputOptions by viewModel.inputOptions.collectAsState()

    // This reruns whenever the type argument changes. It is skipped when a document is supplied,
    // so the default type does not override the loaded document's type. Nothing needs undoing on
    // dispose.
    DisposableEffect(type) {
        if (document == null) {
            viewModel.setType(type.num)
        }

        onDispose {}
    }

    // This reruns when a document that is not equal to the previous key is passed, reloading all
    // fields through init. A null document leaves the current view-model state untouched.
    DisposableEffect(document) {
        if (document != null) {
            viewModel.init(document)
        }

        onDispose {}
    }

    Column {

        // The menu only toggles while enabled, so a disabled form cannot change the type.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = {
                if (enabled) expanded = !expanded
            },
            modifier = Modifier
                .padding(top = 10.dp)
                .height(32.dp)
        ) {
            // This field only anchors the menu and shows the current type's label. Its change
            // callback is empty, so typing cannot alter the value.
            TextEdit(value = stringResource(documentType.textId), onChanged = { },
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                singleLine = true,
                enabled = enabled,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
            )
            // Picking an option sends its num through setType, the same path the default type
            // uses, and then closes the menu.
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false },
                modifier = cropDropdown(Modifier)) {
                options.forEach { option ->
                    DropdownMenuItem(text = {Text(stringResource(option.textId), fontWeight = FontWeight.Normal) }, onClick = {
                        viewModel.setType(option.num)
                        expanded = false
                    }, modifier = Modifier.background(Color.White))
                    // A divider follows every option, including the last one.
                    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
                }
            }
        }

        // Serial and number take their keyboard, placeholder and mask from inputOptions, so their
        // input rules follow the selected type. Placeholders are hidden when the form is disabled.
        Column(modifier = Modifier.padding(vertical = 7.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            FormRow(title = "Серия") {
                TextEdit(value = serial, onChanged = { viewModel.setSerial(it) },
                    placeholder = if (enabled) inputOptions.serialPlaceholder else null,
                    keyboardOptions = inputOptions.serialKeyboardOptions, enabled = enabled,
                    isError = isSerialInvalid, visualTransformation = inputOptions.serialMask
                )
            }

            FormRow(title = "Номер") {
                TextEdit(value = number, onChanged = { viewModel.setNumber(it) },
                    placeholder = if (enabled) inputOptions.numberPlaceholder else null,
                    keyboardOptions = inputOptions.numberKeyboardOptions, enabled = enabled,
                    isError = isNumberInvalid, visualTransformation = inputOptions.numberMask
                )
            }

            // Unlike serial and number, the date uses one fixed mask and placeholder for every
            // document type.
            FormRow(title = "Дата выдачи") {
                TextEdit(value = issuedDate, onChanged = { viewModel.setIssuedDate(it) },
                    placeholder = if (enabled) { { Text("дд.мм.гггг") } } else null,
                    visualTransformation = MaskVisualTransformation("##.##.####"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next), enabled = enabled,
                    isError = isIssuedDateInvalid
                )
            }
        }

        // The issuer field sits outside the spaced column, so its spacing comes from its own
        // padding.
        Text(text = "Кем выдан", modifier = Modifier.padding(bottom = 10.dp))
        // The issuer field spans the full width with a minimum height of 64dp and uses the default
        // keyboard type.
        TextEdit(value = issuedBy, modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp), onChanged = { viewModel.setIssuedBy(it) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next), enabled = enabled,
            isError = isIssuedByInvalid
        )

        // The issuer code row appears only for PassportRF. For other types its value stays in the
        // view model but cannot be seen or edited here.
        if (documentType == IdentityDocumentType.PassportRF)
            FormRow(title = "Код подразделения", modifier = Modifier.padding(top = 10.dp)) {
                TextEdit(value = issuerCode, modifier = Modifier.fillMaxWidth(),
                    onChanged = { viewModel.setIssuerCode(it) },
                    placeholder = if (enabled) { { Text("XXX-XXX") } } else null,
                    visualTransformation = MaskVisualTransformation("###-###"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), enabled = enabled,
                    isError = isIssuerCodeInvalid
                )
            }
    }
}
