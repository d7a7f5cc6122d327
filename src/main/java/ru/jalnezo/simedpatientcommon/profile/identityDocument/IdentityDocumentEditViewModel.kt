/*
 * Holds the identity document edit form as observable flows: one per field value and one invalid
 * flag per field. init loads an existing document, reset restores blank PassportRF defaults, and
 * setType swaps the input rules. Each setter runs the raw text through the current options' filter
 * and clears that field's flag, so inputOptions must match type before values are set. validate
 * sets the flags and returns true only when none is raised; getIdentityDocument then builds the
 * result from the current values.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentInputOptions
import ru.jalnezo.simedpatientcommon.utils.DateUtils

public class IdentityDocumentEditViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Starts on PassportRF, and inputOptions below is seeded to match; every later change to type
     * is followed by recomputing inputOptions.
     */
    public val type: MutableStateFlow<IdentityDocumentType> = MutableStateFlow(IdentityDocumentType.PassportRF)

    public val inputOptions: MutableStateFlow<IdentityDocumentInputOptions> =
        MutableStateFlow(getInputOptions(IdentityDocumentType.PassportRF))

    public val serial: MutableStateFlow<String> = MutableStateFlow("")

    public val number: MutableStateFlow<String> = MutableStateFlow("")

    public val issuedDate: MutableStateFlow<String> = MutableStateFlow("")

    public val issuedBy: MutableStateFlow<String> = MutableStateFlow("")

    public val issuerCode: MutableStateFlow<String> = MutableStateFlow("")

    /**
     * Invalid flags are written by validate and cleared by reset and by the matching setter on
     * each edit.
     */
    public val isSerialInvalid: MutableStateFlow<Boolean> = MutableStateFlow(false)

    public val isNumberInvalid: MutableStateFlow<Boolean> = MutableStateFlow(false)

    public val isIssuedByInvalid: MutableStateFlow<Boolean> = MutableStateFlow(false)

    public val isIssuedDateInvalid: MutableStateFlow<Boolean> = MutableStateFlow(false)

    public val isIssuerCodeInvalid: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Type is resolved before inputOptions, so the options match the loaded document; an id
     * unknown to getTypeById throws through the !!. Null organization fields become empty strings,
     * and invalid flags are left unchanged.
     */
    public fun init(value: IdentityDocument) {
        serial.value = value.serial
        number.value = value.number
        issuedDate.value = value.dateString()
        issuedBy.value = value.organization ?: ""
        issuerCode.value = value.organizationCode ?: ""
        type.value = IdentityDocumentType.getTypeById(value.docType)!!
        inputOptions.value = getInputOptions(type.value)
    }

    public fun reset() {
        serial.value = ""
        number.value = ""
        issuedDate.value = ""
        issuedBy.value = ""
        issuerCode.value = ""
        type.value = IdentityDocumentType.PassportRF
        inputOptions.value = getInputOptions(IdentityDocumentType.PassportRF)
        isSerialInvalid.value = false
        isNumberInvalid.value = false
        isIssuedByInvalid.value = false
        isIssuedDateInvalid.value = false
        isIssuerCodeInvalid.value = false
    }

    /**
     * Serial, number and issued date are cleared because they were filtered under the old type's
     * rules; issuedBy and issuerCode are kept. An unknown id throws through the !!.
     */
    public fun setType(value: Int) {
        type.value = IdentityDocumentType.getTypeById(value)!!
        inputOptions.value = getInputOptions(type.value)
        serial.value = ""
        number.value = ""
        issuedDate.value = ""
    }

    public fun setSerial(value: String) {
        serial.value = inputOptions.value.serialValidator(value)
        isSerialInvalid.value = false
    }

    public fun setNumber(value: String) {
        number.value = inputOptions.value.numberValidator(value)
        isNumberInvalid.value = false
    }

    public fun setIssuedDate(value: String) {
        issuedDate.value = inputOptions.value.issuedDateValidator(value)
        isIssuedDateInvalid.value = false
    }

    public fun setIssuedBy(value: String) {
        // Input of 1000 characters or more is ignored and the old value stays, but the flag is
        // still cleared. Plain spaces are kept and other whitespace is dropped, so "ул.\nЛенина"
        // becomes "ул.Ленина".
        if (value.length < 1000) {
            issuedBy.value = value.filter { !it.isWhitespace() || it == ' ' }
        }
        isIssuedByInvalid.value = false
    }

    public fun setIssuerCode(value: String) {
        issuerCode.value = inputOptions.value.issuerCodeValidator(value)
        isIssuerCodeInvalid.value = false
    }

    public fun validate(): Boolean {
        val options = inputOptions.value

        // For PassportRF, serial "123" has length 3 against serialLength 4, so validateInput
        // returns false and the flag becomes true; an empty serial also fails because
        // serialRequired is true.
        isSerialInvalid.value =
            !validateInput(
                text = serial.value,
                required = options.serialRequired,
                length = options.serialLength,
            )

        isNumberInvalid.value =
            !validateInput(
                text = number.value,
                required = options.numberRequired,
                length = options.numberLength,
            )

        isIssuedByInvalid.value =
            !validateInput(
                text = issuedBy.value,
                required = options.issuedByRequired,
                length = options.issuedByLength,
            )

        // The issuer code is never required, so an empty one passes; a non-empty one must match
        // issuerCodeLength, 6 for PassportRF.
        isIssuerCodeInvalid.value =
            !validateInput(
                text = issuerCode.value,
                required = false,
                length = options.issuerCodeLength,
            )

        // This flag is only raised here, when validateDate yields null or empty, and never
        // lowered; clearing it depends on setIssuedDate or reset.
        val date = DateUtils.validateDate(issuedDate.value)
        if (date.isNullOrEmpty()) {
            isIssuedDateInvalid.value = true
        }

        val isAllFieldsValid =
            !isSerialInvalid.value && !isNumberInvalid.value && !isIssuedDateInvalid.value &&
                !isIssuedByInvalid.value && !isIssuerCodeInvalid.value

        return isAllFieldsValid
    }

    /**
     * The type name is read as a string resource, and a type with no text id throws through the
     * !!. An unparsable date becomes "", and organizationCode is filled only for PassportRF, null
     * otherwise.
     */
    public fun getIdentityDocument(): IdentityDocument {
        return IdentityDocument(
            docType = type.value.num,
            docTypeName = getApplication<Application>().getString(IdentityDocumentType.getTextId(type.value.num)!!),
            serial = serial.value,
            number = number.value,
            date = DateUtils.validateDate(issuedDate.value) ?: "",
            organization = issuedBy.value,
            organizationCode = if (type.value == IdentityDocumentType.PassportRF) issuerCode.value else null,
        )
    }

    // An empty field passes unless it is required; a filled one must match the expected length, if any.
    private fun validateInput(text: String, required: Boolean, length: Int?): Boolean {
        if (text.isEmpty()) return !required

        if (length != null && text.length != length) return false

        return true
    }

}
