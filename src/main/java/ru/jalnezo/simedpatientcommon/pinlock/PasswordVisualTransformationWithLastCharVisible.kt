/*
 * Changes only the displayed text of a password field: the field's value keeps every character,
 * and shown and typed lengths match one to one.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Masks a password like PasswordVisualTransformation, except that the last character stays
 * readable (while it is being typed).
 */
class PasswordVisualTransformationWithLastCharVisible(
    private val mask: Char = '\u2022'
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val value = text.text
        // The masked text has the input's length, so the identity offset mapping holds; for
        // example, "1234" shows three mask characters followed by 4.
        val masked = if (value.isEmpty()) "" else mask.toString().repeat(value.length - 1) + value.last()
        return TransformedText(AnnotatedString(masked), OffsetMapping.Identity)
    }

    /**
     * Equality by mask means two instances with the same mask count as the same transformation, so
     * a recomposition does not see a new one.
     */
    override fun equals(other: Any?): Boolean =
        other is PasswordVisualTransformationWithLastCharVisible && other.mask == mask

    override fun hashCode(): Int = mask.hashCode()
}
