/*
 * Checks MaskVisualTransformation through filter: the text it shows for the typed characters, and
 * how its offset mapping moves cursors between typed and shown positions.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Test

class MaskVisualTransformationTest {

    @Test
    fun separatorsShowOnlyBeforeTypedCharactersAndCursorSkipsThem() {
        val shown = MaskVisualTransformation("##.##.####").filter(AnnotatedString("0101"))
        assertEquals("01.01", shown.text.text)
        // A cursor between "01" and "01" shows after the dot, where the next digit stands.
        assertEquals(3, shown.offsetMapping.originalToTransformed(2))
        assertEquals(5, shown.offsetMapping.originalToTransformed(4))
        // A tap on either side of the dot maps back to the end of the first "01".
        assertEquals(2, shown.offsetMapping.transformedToOriginal(2))
        assertEquals(2, shown.offsetMapping.transformedToOriginal(3))
        assertEquals(4, shown.offsetMapping.transformedToOriginal(5))
    }

    @Test
    fun prefixShiftsOffsetsAndShowsOnEmptyInputOnlyWhenAsked() {
        // A phone mask with a prefix, and the flag that shows the prefix even for empty input.
        // Four typed digits fill the first group of three and one digit of the next.
        val phone = MaskVisualTransformation("###) ###-##-##", "+7 (", true)
        val shown = phone.filter(AnnotatedString("9123"))
        assertEquals("+7 (912) 3", shown.text.text)
        // The prefix takes 4 shown characters, so typed offset 0 sits right after it, and typed
        // offset 4 lands at 10, after "912) 3".
        assertEquals(4, shown.offsetMapping.originalToTransformed(0))
        assertEquals(10, shown.offsetMapping.originalToTransformed(4))
        // A shown offset inside the prefix maps back to typed offset 0.
        assertEquals(0, shown.offsetMapping.transformedToOriginal(2))
        assertEquals("+7 (", phone.filter(AnnotatedString("")).text.text)
        assertEquals("", MaskVisualTransformation("###", "+7 (", false).filter(AnnotatedString("")).text.text)
    }
}
