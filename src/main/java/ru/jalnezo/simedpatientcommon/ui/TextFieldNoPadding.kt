/*
 * Renders a Material 3 styled text field that keeps the default vertical padding but has no
 * horizontal content padding, built from BasicTextField wrapped in
 * TextFieldDefaults.DecorationBox. One interaction source is shared by the field and the
 * decoration, so focus drives label and indicator styling in both. When a trailing icon is given,
 * the decoration's own indicator is made transparent. A replacement underline is then drawn behind
 * a Box holding both the decoration and the icon, so the line runs under the icon too.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * BasicTextField без внутреннего горизонтального padding.
 * Опционально поддерживает trailingIcon (иконка справа, по центру по вертикали);
 * в этом случае нижняя линия рисуется под всем полем вместе с иконкой.
 *
 * [isExpanded] — явный флаг состояния для отрисовки нижней линии при наличии trailingIcon.
 * Если null — значение берётся из interactionSource.isFocused.
 */
@Composable
fun TextFieldNoPadding(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    isExpanded: Boolean? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    label: (@Composable () -> Unit)? = null,
    colors: TextFieldColors = TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor = colorResource(id = R.color.colorPrimary)
    ),
    textStyle: TextStyle = TextStyle.Default,
) {
    // Remembered so that the same instance survives recomposition. The field and the decoration
    // box must both get this instance, or the focus state the decoration sees would differ from
    // the field's real focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Without an icon, the colors pass through unchanged and DecorationBox draws its own
    // indicator. With an icon, both indicator colors become transparent so that only the custom
    // underline shows, never two lines. The custom line still reads the original colors, not this
    // copy.
    val _colors = remember(trailingIcon, colors) {
        if (trailingIcon == null) colors
        else colors.copy(
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    }

    // The decorationBox lambda receives innerTextField and must place it exactly once, which
    // DecorationBox does below.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        decorationBox = { innerTextField ->
            val lineModifier = if (trailingIcon != null) Modifier.drawBehind {
                // A non-null isExpanded overrides focus. For example, isExpanded = true draws the
                // thick focused line even when the field is not focused. Because focus state is
                // read inside the draw block, a change in focus redraws the line.
                val effectiveFocused = isExpanded ?: isFocused
                val strokeWidth = if (effectiveFocused)
                    TextFieldDefaults.FocusedIndicatorThickness.toPx()
                else TextFieldDefaults.UnfocusedIndicatorThickness.toPx()
                // The stroke is centred half its width above the bottom edge so its full thickness
                // stays inside the bounds. For example, with a height of 56px and a stroke of 2px,
                // lineY is 55, and the line covers 54 to 56px.
                val lineY = size.height - strokeWidth / 2
                drawLine(
                    color = if (effectiveFocused) colors.focusedIndicatorColor
                    else colors.unfocusedIndicatorColor,
                    start = Offset(0f, lineY),
                    end = Offset(size.width, lineY),
                    strokeWidth = strokeWidth
                )
            } else Modifier
            Box(
                Modifier
                    .height(IntrinsicSize.Min)
                    .then(lineModifier),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the start and end padding are zeroed. The top and bottom padding keep the
                // defaults for the with-label or without-label case.
                TextFieldDefaults.DecorationBox(
                    value = value,
                    innerTextField = innerTextField,
                    enabled = enabled,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    interactionSource = interactionSource,
                    isError = false,
                    label = label,
                    colors = _colors,
                    contentPadding = if (label != null) TextFieldDefaults.contentPaddingWithLabel(
                        start = 0.dp, end = 0.dp
                    ) else TextFieldDefaults.contentPaddingWithoutLabel(
                        start = 0.dp, end = 0.dp
                    )
                )
                // The Box height is IntrinsicSize.Min, so fillMaxHeight makes the column as tall
                // as the decoration. Arrangement.Center then centres the icon vertically at the
                // end edge.
                if (trailingIcon != null)
                    Column(
                        Modifier
                            .fillMaxHeight()
                            .align(Alignment.CenterEnd),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) { trailingIcon() }
            }
        }
    )
}
