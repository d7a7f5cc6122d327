/*
 * Maps raw field text to its masked display and back. filter walks the raw characters once,
 * copying the mask separators before each slot and recording where every raw character lands. The
 * offset mapping then answers cursor positions in both directions from that table.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows raw input through a mask: each '#' in [mask] takes the next input character, every other
 * mask character is shown as is. The field keeps only the raw characters, e.g. "01012000" is
 * shown through "##.##.####" as "01.01.2000".
 *
 * Mask characters are shown only up to the last input character ("0101" shows as "01.01"), so the
 * cursor never lands behind a separator that has nothing after it. Input longer than the mask is
 * appended after it unchanged.
 *
 * [prefix] is shown before the masked text; with [prefixWhenEmpty] also while the field is empty
 * (e.g. "+7 (" before a phone number), otherwise only once something is typed.
 */
class MaskVisualTransformation(
    private val mask: String,
    private val prefix: String,
    private val prefixWhenEmpty: Boolean
) : VisualTransformation {

    /**
     * Mask only: no prefix, and nothing is shown for empty input.
     */
    constructor(mask: String) : this(mask, "", false)

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // With empty input and prefixWhenEmpty false, the shown text is empty and both mappings
        // return 0. With prefixWhenEmpty true, raw offset 0 maps to the end of the prefix.
        val showPrefix = raw.isNotEmpty() || prefixWhenEmpty
        val out = StringBuilder(if (showPrefix) prefix else "")
        // positions[i] is where raw character i lands in the shown text.
        val positions = IntArray(raw.length)
        var maskIndex = 0
        raw.forEachIndexed { i, c ->
            // Copy the separators that stand before the next slot.
            while (maskIndex < mask.length && mask[maskIndex] != SLOT) {
                out.append(mask[maskIndex])
                maskIndex++
            }
            // For example, with mask "##.##.####" and raw "01012", positions come out as [0, 1, 3,
            // 4, 6] and the shown text is "01.01.2", seven characters long.
            positions[i] = out.length
            out.append(c)
            // Past the end of the mask the index stays put and the rest is appended as is.
            if (maskIndex < mask.length) maskIndex++
        }
        val shownLength = out.length

        val offsetMapping = object : OffsetMapping {
            // The offset after the last raw character maps to the end of the shown text. Any other
            // offset maps onto its own character, past any separator before it; for example, raw
            // offset 2 above maps to 3, just after the dot.
            override fun originalToTransformed(offset: Int): Int =
                if (offset < positions.size) positions[offset] else shownLength

            // Counts the raw characters that stand before the shown offset.
            override fun transformedToOriginal(offset: Int): Int =
                positions.count { it < offset }
        }

        // Only the plain text of the built string is used, so any styles on the input are not
        // carried into the shown text.
        return TransformedText(AnnotatedString(out.toString()), offsetMapping)
    }

    // Compose compares transformations to decide whether to re-run filter.
    override fun equals(other: Any?): Boolean =
        other is MaskVisualTransformation && other.mask == mask && other.prefix == prefix &&
            other.prefixWhenEmpty == prefixWhenEmpty

    /**
     * Combines the same three fields that equals compares, so equal transformations produce equal
     * hashes.
     */
    override fun hashCode(): Int = (mask.hashCode() * 31 + prefix.hashCode()) * 31 +
        prefixWhenEmpty.hashCode()

    private companion object {
        const val SLOT = '#'
    }
}
