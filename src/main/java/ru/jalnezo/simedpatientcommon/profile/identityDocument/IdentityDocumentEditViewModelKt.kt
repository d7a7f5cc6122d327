/*
 * Maps a document type to the input rules the edit view model applies: length limits, required
 * flags, per-field input filters, display masks, keyboard settings and placeholders. The view
 * model calls getInputOptions on creation, on init, on reset and on each type change, then reads
 * the result in its setters and in validate.
 */
@file:JvmName("IdentityDocumentEditViewModelKt")

package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentInputOptions
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * PassportRF gets the full rule set; every other type sets only the serial and number filters,
 * each built with 10, and leaves all other fields to the IdentityDocumentInputOptions defaults.
 */
internal fun getInputOptions(docType: IdentityDocumentType): IdentityDocumentInputOptions {

    return when (docType) {
        // The values agree across fields: a four-digit serial is shown through "## ##" as "12 34",
        // matching serialSample, while the number and the issuer code both use length 6 and
        // filters built with 6.
        IdentityDocumentType.PassportRF ->
            IdentityDocumentInputOptions(
                serialRequired = true,
                serialLength = 4,
                numberLength = 6,
                issuerCodeLength = 6,
                serialMask = MaskVisualTransformation("## ##"),
                numberMask = MaskVisualTransformation("######"),
                serialValidator = StringUtils.createNumericInputFilter(4),
                numberValidator = StringUtils.createNumericInputFilter(6),
                issuedDateValidator = StringUtils.createNumericInputFilter(8),
                issuerCodeValidator = StringUtils.createNumericInputFilter(6),
                serialKeyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                    ),
                numberKeyboardOptions =
                    KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                    ),
                serialPlaceholder = ComposableSingletonsIdentityDocumentEditViewModelKt.serialSample,
                numberPlaceholder = ComposableSingletonsIdentityDocumentEditViewModelKt.numberSample,
            )
        else ->
            IdentityDocumentInputOptions(
                serialValidator = StringUtils.createNumericInputFilter(10),
                numberValidator = StringUtils.createNumericInputFilter(10),
            )
    }
}
