/*
 * Renders an editable identity-document form and checks it on save before handing the result to
 * onSubmit. Every field value and every per-field error flag is remembered Compose state. docType
 * picks an IdentityDocumentInputOptions through getInputOptions. That supplies lengths, input
 * filters, masks, placeholders and keyboard options to the serial and number rows, and lengths to
 * the save checks. The save button runs validateInput, DateUtils.validateDate and validateIIAN and
 * sets a flag for each failing field. It calls onSubmit with a new IdentityDocument and the IIAN
 * only when no flag is set.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.crop
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

private val identityDocumentFormGenericSerialPlaceholder: @Composable () -> Unit = {
    PlaceholderText("серия документа")
}

private val identityDocumentFormGenericNumberPlaceholder: @Composable () -> Unit = {
    PlaceholderText("номер документа")
}

private val identityDocumentFormSerialSample: @Composable () -> Unit = {
    PlaceholderText("12 34")
}

private val identityDocumentFormNumberSample: @Composable () -> Unit = {
    PlaceholderText("123456")
}

private val identityDocumentFormIssuedDateFormatHint: @Composable () -> Unit = {
    PlaceholderText("дд.мм.гггг")
}

private val identityDocumentFormIssuerCodeSample: @Composable () -> Unit = {
    PlaceholderText("123-456")
}

private val identityDocumentFormIianSample: @Composable () -> Unit = {
    PlaceholderText("123-456-789 01")
}

private const val IIAN_LENGTH = 11

// Keeps only digits and cuts the result to the limit
internal fun numericInputFilter(size: Int) = StringUtils.createNumericInputFilter(size)

/**
 * Empty input is valid exactly when the field is not required. Non-empty input must have exactly
 * length characters, or any length when length is null. With length 4: "" passes when not
 * required, "1234" passes, and "123" and "12345" fail.
 */
private fun validateInput(input: String, required: Boolean, length: Int?): Boolean =
	if (input.isEmpty()) !required else length == null || input.length == length

/**
 * Accepts only eleven digits whose last two match the check value built from the first nine. The
 * weights run backwards: digit 8 gets weight 1 and digit 0 gets weight 9. For 11223344595 the
 * products are 5, 8, 12, 12, 15, 12, 14, 8 and 9, which sum to 95. 95 % 101 is 95, so digits[9]
 * must be 9 and digits[10] must be 5, and both match.
 */
private fun validateIIAN(iian: String): Boolean {
	if (iian.length != IIAN_LENGTH) return false
	// This runs before digitToInt, which throws on any non-digit character.
	if (!iian.all { it.isDigit() }) return false
	val digits = iian.map(Char::digitToInt)
	// Weighted sum of the first nine digits modulo 101 must match the last two digits
	val controlSum = digits.mapIndexed { index, _ ->
		return@mapIndexed if (index < 9) digits[8 - index] * (index + 1) else 0
	}.sum()
	val controlDigit = controlSum % 101
	// The tens digit of the check value is compared with digits[9] and its units digit with
	// digits[10]. A check value of 100 gives 0 and 0.
	return (controlDigit % 10 == digits[10] && controlDigit / 10 % 10 == digits[9])
}

private val identityDocumentFormSerialPlaceholder: @Composable () -> Unit = identityDocumentFormSerialSample

private val identityDocumentFormNumberPlaceholder: @Composable () -> Unit = identityDocumentFormNumberSample

private val identityDocumentFormIssuedDatePlaceholder: @Composable () -> Unit = identityDocumentFormIssuedDateFormatHint

private val identityDocumentFormIssuerCodePlaceholder: @Composable () -> Unit = identityDocumentFormIssuerCodeSample

/**
 * Only PassportRF gets concrete constraints: a required serial of 4 digits shown as "## ##", a
 * number of 6 digits, an issuer code of 6, an issued date filtered through numericInputFilter(8),
 * and numeric keyboards. Every other type sets only the generic placeholders and takes
 * IdentityDocumentInputOptions' defaults for everything else.
 */
private fun getInputOptions(docType: IdentityDocumentType) = when (docType) {
	IdentityDocumentType.PassportRF -> IdentityDocumentInputOptions(
		serialRequired = true,
		serialLength = 4,
		numberLength = 6,
		issuerCodeLength = 6,
		serialMask = MaskVisualTransformation("## ##"),
		numberMask = MaskVisualTransformation("######"),
		serialValidator = numericInputFilter(4),
		numberValidator = numericInputFilter(6),
		issuedDateValidator = numericInputFilter(8),
		issuerCodeValidator = numericInputFilter(6),
		serialPlaceholder = identityDocumentFormSerialPlaceholder,
		numberPlaceholder = identityDocumentFormNumberPlaceholder,
		serialKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
		numberKeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
	)

	else -> IdentityDocumentInputOptions(
		serialPlaceholder = identityDocumentFormGenericSerialPlaceholder,
		numberPlaceholder = identityDocumentFormGenericNumberPlaceholder,
	)
}

/**
 * Lays out a label and its field side by side, 7 dp apart and centred vertically. Each short field
 * of the form uses it.
 */
@Composable
fun FormRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
	Row(
		modifier = modifier,
		horizontalArrangement = Arrangement.spacedBy(7.dp),
		verticalAlignment = Alignment.CenterVertically,
		content = content,
	)

private val identityDocumentFormDefaultOnSubmit: (IdentityDocument, String) -> Unit = { _, _ -> }

/**
 * No-op change handler for the read-only type field inside the dropdown.
 */
private val identityDocumentFormTypeInput: (String) -> Unit = {}

private val identityDocumentFormIianPlaceholder: @Composable () -> Unit = identityDocumentFormIianSample

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentityDocumentForm(
	defaultDocType: IdentityDocumentType = IdentityDocumentType.PassportRF,
	defaultDoc: IdentityDocument? = null,
	defaultIIAN: String? = null,
	enabled: Boolean = true,
	onSubmit: (document: IdentityDocument, iian: String) -> Unit = identityDocumentFormDefaultOnSubmit,
) {
	var expanded by remember { mutableStateOf(false) }
	val list = remember {
		IdentityDocumentType.sortedOptions
	}
	// The type id comes from defaultDoc when one is given, otherwise from defaultDocType.
	// getTypeById must know that id, or the !! throws. Like every remember here without keys, it
	// reads its defaults only on first composition. Later changes to defaultDoc or defaultIIAN do
	// not refill the fields.
	var docType by remember {
		mutableStateOf(
			IdentityDocumentType.getTypeById(defaultDoc?.docType ?: defaultDocType.num)!!,
		)
	}
	var serial by remember { mutableStateOf(defaultDoc?.serial ?: "") }
	var number by remember { mutableStateOf(defaultDoc?.number ?: "") }
	var issuedDate by remember { mutableStateOf(defaultDoc?.dateString() ?: "") }
	var issuedBy by remember { mutableStateOf(defaultDoc?.organization ?: "") }
	var issuerCode by remember { mutableStateOf(defaultDoc?.organizationCode ?: "") }
	var isIssuedByInvalid by remember { mutableStateOf(false) }
	var isIssuerCodeInvalid by remember { mutableStateOf(false) }
	var isSerialInvalid by remember { mutableStateOf(false) }
	var isNumberInvalid by remember { mutableStateOf(false) }
	var isIssuedDateInvalid by remember { mutableStateOf(false) }
	var inputOptions by remember { mutableStateOf(getInputOptions(docType)) }
	var iian by remember {
		mutableStateOf(defaultIIAN ?: "")
	}
	val iianValidator by remember {
		mutableStateOf(numericInputFilter(11))
	}
	var isIIANInvalid by remember {
		mutableStateOf(false)
	}
	val controller = LocalSoftwareKeyboardController.current
	val manager = LocalFocusManager.current

	// Keyed on docType, so each type change recomputes inputOptions once the composition that made
	// the change has been applied. Nothing is undone on dispose.
	DisposableEffect(key1 = docType) {
		inputOptions = getInputOptions(docType)
		onDispose { }
	}

	Column(
		modifier = Modifier
			.fillMaxSize()
			.verticalScroll(rememberScrollState()),
	) {
		TextH3(stringResource(R.string.user_identity_doc))
		// Toggles the menu only while the form is enabled, so a disabled form cannot change the
		// type.
		ExposedDropdownMenuBox(
			expanded = expanded,
			onExpandedChange = { if (enabled) expanded = !expanded },
			modifier = Modifier
				.padding(top = 7.dp)
				.height(32.dp),
		) {
			val textId = docType.textId
			TextEdit(
				stringResource(textId),
				identityDocumentFormTypeInput,
				modifier = Modifier
					.menuAnchor()
					.fillMaxWidth(),
				enabled = enabled,
				readOnly = true,
				trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
			)
			ExposedDropdownMenu(
				expanded = expanded,
				onDismissRequest = { expanded = false },
				modifier = Modifier
					.crop(vertical = 8.dp)
					.clip(RoundedCornerShape(8.dp)),
			) {
				// Picking a type empties serial, number and issued date, whose limits come from
				// the type. It also clears four error flags. Issued-by, issuer code and IIAN keep
				// their text.
				for (option in list) DropdownMenuItem(
					text = { Text(stringResource(option.textId)) },
					onClick = {
						docType = option
						serial = ""
						number = ""
						issuedDate = ""
						isSerialInvalid = false
						isNumberInvalid = false
						isIssuedDateInvalid = false
						isIssuerCodeInvalid = false
						expanded = false
					},
				)
			}
		}
		Column(
			modifier = Modifier.padding(vertical = 7.dp),
			verticalArrangement = Arrangement.spacedBy(7.dp),
		) {
			FormRow {
				PrimaryText("Серия", Modifier.weight(0.3f))
				// Each edit passes through the current type's filter when it has one; otherwise it
				// is stored unchanged. The edit also clears this field's error flag. The number
				// and date rows work the same way.
				TextEdit(
					value = serial,
					onValueChange = {
						serial = inputOptions.serialValidator?.invoke(it) ?: it
						isSerialInvalid = false
					},
					modifier = Modifier.weight(0.7f),
					enabled = enabled,
					visualTransformation = inputOptions.serialMask,
					isError = isSerialInvalid,
					placeholder = if (enabled) inputOptions.serialPlaceholder else null,
					keyboardOptions = inputOptions.serialKeyboardOptions,
				)
			}
			FormRow {
				PrimaryText("Номер", Modifier.weight(0.3f))
				TextEdit(
					value = number,
					onValueChange = {
						number = inputOptions.numberValidator?.invoke(it) ?: it
						isNumberInvalid = false
					},
					modifier = Modifier.weight(0.7f),
					enabled = enabled,
					visualTransformation = inputOptions.numberMask,
					isError = isNumberInvalid,
					placeholder = if (enabled) inputOptions.numberPlaceholder else null,
					keyboardOptions = inputOptions.numberKeyboardOptions,
				)
			}
			FormRow {
				PrimaryText("Дата выдачи", modifier = Modifier.weight(0.3f))
				// The fixed mask "##.##.####" applies to every type. It shows up to 8 stored
				// digits with dots after the second and the fourth.
				TextEdit(
					value = issuedDate,
					onValueChange = {
						issuedDate = inputOptions.issuedDateValidator?.invoke(it) ?: it
						isIssuedDateInvalid = false
					},
					modifier = Modifier.weight(0.7f),
					enabled = enabled,
					visualTransformation = MaskVisualTransformation("##.##.####"),
					isError = isIssuedDateInvalid,
					placeholder = if (enabled) identityDocumentFormIssuedDatePlaceholder else null,
					keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
				)
			}
		}
		PrimaryText("Кем выдан", modifier = Modifier.padding(bottom = 7.dp))

		TextEdit(
			value = issuedBy,
			onValueChange = {
				if (it.length < 1000) {
					// Edits of 1000 characters or more are dropped, and the old text stays.
					// Accepted text loses every whitespace character except the plain space, so
					// "a\tb c" becomes "ab c" and a pasted line break disappears.
					issuedBy = it.filter { c -> c.isWhitespace().not() || c == ' ' }
					isIssuedByInvalid = false
				}
			},
			modifier = Modifier
				.fillMaxWidth()
				.heightIn(min = 64.dp),
			singleLine = false,
			isError = isIssuedByInvalid,
			enabled = enabled,
			keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
		)
		// The issuer code row appears only for PassportRF. The save check still tests issuerCode
		// against inputOptions.issuerCodeLength for every type.
		if (docType == IdentityDocumentType.PassportRF) FormRow(modifier = Modifier.padding(top = 7.dp)) {
			PrimaryText("Код подразделения")
			TextEdit(
				value = issuerCode,
				onValueChange = {
					issuerCode = inputOptions.issuerCodeValidator?.invoke(it) ?: it
					isIssuerCodeInvalid = false
				},
				modifier = Modifier.fillMaxWidth(),
				enabled = enabled,
				visualTransformation = MaskVisualTransformation("###-###"),
				isError = isIssuerCodeInvalid,
				placeholder = if (enabled) identityDocumentFormIssuerCodePlaceholder else null,
				keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
			)
		}
		HorizontalDivider(modifier = Modifier.padding(vertical = 7.dp))
		TextH3("СНИЛС")
		Spacer(modifier = Modifier.height(7.dp))
		// Stored through numericInputFilter(11). The mask "###-###-### ##" only changes how the 11
		// stored digits are shown.
		TextEdit(
			value = iian,
			onValueChange = {
				iian = iianValidator(it)
				isIIANInvalid = false
			},
			modifier = Modifier.fillMaxWidth(),
			isError = isIIANInvalid,
			visualTransformation = MaskVisualTransformation("###-###-### ##"),
			enabled = enabled, placeholder = if (enabled) identityDocumentFormIianPlaceholder else null,
			keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
		)
		// The save handler below hides the keyboard and drops focus before its checks. The issuer
		// code is never required, so an empty one passes for any type. The date goes through
		// DateUtils.validateDate: its result, not the typed digits, becomes the document date, and
		// a null or empty result marks the date invalid. An empty IIAN passes; any other value
		// must pass validateIIAN. data!! holds, because a null date sets isIssuedDateInvalid,
		// which stops onSubmit.
		Spacer(modifier = Modifier.weight(1f))
		// Every check runs before the final test, so all invalid fields are highlighted at once.
		// Each flag is only ever set here and is cleared when its own field is edited; all but
		// issued-by and СНИЛС are also cleared when the type changes.
		PrimaryButton(
			text = "Сохранить",
			enabled = enabled,
			modifier = Modifier
				.align(Alignment.CenterHorizontally)
				.padding(top = 7.dp),
			onClick = {
				controller?.hide()
				manager.clearFocus()
				if (!validateInput(serial, inputOptions.serialRequired, inputOptions.serialLength)) isSerialInvalid = true
				if (!validateInput(number, inputOptions.numberRequired, inputOptions.numberLength)) isNumberInvalid = true
				if (!validateInput(issuedBy, inputOptions.issuedByRequired, inputOptions.issuedByLength)) isIssuedByInvalid = true
				if (!validateInput(issuerCode, false, inputOptions.issuerCodeLength)) isIssuerCodeInvalid = true
				val data = DateUtils.validateDate(issuedDate)
				if (data.isNullOrEmpty()) isIssuedDateInvalid = true
				if (iian.isNotEmpty() && !validateIIAN(iian)) isIIANInvalid = true
				if (!isSerialInvalid && !isNumberInvalid && !isIssuedDateInvalid && !isIssuedByInvalid && !isIssuerCodeInvalid && !isIIANInvalid) onSubmit(
					IdentityDocument(
						docType.num,
						"",
						serial,
						number,
						data!!,
						issuedBy,
						issuerCode,
					), iian
				)
			},
		)
	}
}
