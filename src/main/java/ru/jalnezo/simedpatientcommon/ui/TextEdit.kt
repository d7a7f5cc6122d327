/*
 * Draws the app's text inputs on top of Compose's BasicTextField: the main TextEdit picks border,
 * text and placeholder colours from the error, enabled, read-only and focus states, then lays out
 * the label, icons, placeholder and editable text in a bordered column inside decorationBox. One
 * MutableInteractionSource, the caller's or a remembered one, feeds the text field, the
 * focus-driven border and the tap listener behind onClick. The two other overloads only rename
 * parameters and forward to the main one, leaving the parameters they lack at its defaults.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

// ComposableSingletonsTextEditKt.kt already declares the class `ComposableSingletons$TextEditKt`,
// the name the Compose compiler gives the holder of this file's capture-less composable lambdas.
// A literal such as `placeholder = { Text("...") }` here would make the compiler generate it again
// and fail the build on the duplicate class, so this file keeps its composable lambdas capturing.

// Compact enough for the 32dp dropdown boxes of the forms; roomier fields pass their own.
private val TextEditContentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)

/**
 * The app's input field: a rounded, bordered BasicTextField that fills the width it is given.
 * The border turns colorPrimary while focused and colorWarning on [isError]. [placeholder] shows
 * only while [value] is empty; [label] sits in small type above the text; the icons sit either
 * side of it, aligned by [verticalAlignment].
 *
 * [onClick] runs on every tap released over the field (it listens to [interactionSource]), for
 * fields that open something rather than take typing.
 */
@Composable
fun TextEdit(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    placeholder: (@Composable () -> Unit)? = null,
    label: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    interactionSource: MutableInteractionSource? = null,
    backgroundColor: Color = colorResource(R.color.colorWhite),
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    contentPadding: PaddingValues = TextEditContentPadding,
    textAlign: TextAlign = TextAlign.Start,
    onClick: (() -> Unit)? = null,
) {
    // One source is needed because focus and press events come only from the one given to
    // BasicTextField; passing one in lets the caller watch them too.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val isFocused by source.collectIsFocusedAsState()

    // The effect below is keyed only on source, so it keeps collecting across recompositions and
    // reads the newest onClick through this state instead of restarting for every new lambda.
    val currentOnClick by rememberUpdatedState(onClick)
    // If onClick later becomes null the effect leaves the composition and its collection is
    // cancelled.
    if (onClick != null) {
        LaunchedEffect(source) {
            source.interactions.collect {
                // Only Release counts: a press dragged off the field ends in Cancel and calls
                // nothing, and a normal tap, Press then Release, calls it once.
                if (it is PressInteraction.Release) currentOnClick?.invoke()
            }
        }
    }

    // Checked top down, so an error shows even on a disabled field, and a focused read-only field
    // keeps the plain border.
    val borderColor = colorResource(
        when {
            isError -> R.color.colorWarning
            !enabled -> R.color.colorLine
            isFocused && !readOnly -> R.color.colorPrimary
            else -> R.color.colorBorder
        }
    )
    // Also tints the icons, so they grey out with the text when disabled.
    val textColor = colorResource(if (enabled) R.color.colorBlackText else R.color.colorTextThird)
    // The dimension's dp number is reused as sp, so a 16dp dimension gives 16.sp and the text
    // follows the system font size while the resource stays in dp.
    val textStyle = TextStyle(
        color = textColor,
        fontSize = dimensionResource(R.dimen.default_text_size).value.sp,
        textAlign = textAlign
    )
    // Shared by the background and the border, so the fill and the outline round the same corners.
    val shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))

    // fillMaxWidth follows the caller's modifier, so a width the caller sets bounds how far the
    // field fills.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = source,
        cursorBrush = SolidColor(colorResource(R.color.colorPrimary)),
        decorationBox = { innerTextField ->
            // The decoration gets the text field's constraints, so a height set by the caller
            // (e.g. 200dp for a review) is the height of the frame; the content sits in it as
            // verticalAlignment says.
            Column(
                Modifier
                    .background(backgroundColor, shape)
                    .border(1.dp, borderColor, shape)
                    .padding(contentPadding),
                verticalArrangement = when (verticalAlignment) {
                    // Only CenterVertically and Bottom change the column; Top and any other
                    // alignment fall back to Top. The same value aligns the icons and the text in
                    // the row below.
                    Alignment.CenterVertically -> Arrangement.Center
                    Alignment.Bottom -> Arrangement.Bottom
                    else -> Arrangement.Top
                }
            ) {
                // The colour and the smaller style reach the label through composition locals, so
                // they only affect content that reads LocalContentColor and LocalTextStyle, such
                // as Material Text.
                label?.let {
                    CompositionLocalProvider(
                        LocalContentColor provides colorResource(
                            if (isError) R.color.colorWarning else R.color.colorTextSecondary
                        ),
                        LocalTextStyle provides TextStyle(
                            fontSize = dimensionResource(R.dimen.secondary_text_size).value.sp
                        ),
                        content = it
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = verticalAlignment
                ) {
                    leadingIcon?.let {
                        CompositionLocalProvider(LocalContentColor provides textColor, content = it)
                    }
                    // The weight gives the text all the width the icons leave, while the icons
                    // keep their own size.
                    Box(Modifier.weight(1f)) {
                        // Composed before innerTextField in the same Box, so the placeholder lies
                        // under the cursor and vanishes with the first typed character.
                        if (value.isEmpty() && placeholder != null) {
                            // The placeholder copies the field's style, so its size and alignment
                            // match the text, with only the colour swapped.
                            CompositionLocalProvider(
                                LocalContentColor provides colorResource(R.color.palceholderText),
                                LocalTextStyle provides textStyle.copy(
                                    color = colorResource(R.color.palceholderText)
                                ),
                                content = placeholder
                            )
                        }
                        // BasicTextField expects innerTextField to be called exactly once, so it
                        // stays outside the placeholder branch.
                        innerTextField()
                    }
                    trailingIcon?.let {
                        CompositionLocalProvider(LocalContentColor provides textColor, content = it)
                    }
                }
            }
        }
    )
}

/**
 * The same field for callers that name the callback onChanged (the identity document editor and
 * the doctor picker). Its callback comes after [modifier] and is always named, so positional
 * calls reach the main overload.
 */
@Composable
fun TextEdit(
    value: String,
    modifier: Modifier = Modifier,
    onChanged: (String) -> Unit,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    isReadOnly: Boolean = false,
    isError: Boolean = false,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    backgroundColor: Color = colorResource(R.color.colorWhite),
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    contentPadding: PaddingValues = TextEditContentPadding,
) {
    // Maps onChanged and isReadOnly onto the main parameters; label, keyboardActions,
    // interactionSource, textAlign and onClick keep the main defaults, so this field has no click
    // callback.
    TextEdit(
        value = value,
        onValueChange = onChanged,
        modifier = modifier,
        singleLine = singleLine,
        enabled = enabled,
        readOnly = isReadOnly,
        isError = isError,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        backgroundColor = backgroundColor,
        verticalAlignment = verticalAlignment,
        contentPadding = contentPadding,
    )
}

/**
 * The same field for callers that pass text/onChange (the profile forms and the e-mail editor).
 * [editable] is the enabled state. Its callback comes after [modifier] and is always named, so
 * positional calls reach the main overload.
 */
@Composable
fun TextEdit(
    text: String,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
    editable: Boolean = true,
    isReadOnly: Boolean = false,
    isError: Boolean = false,
    singleLine: Boolean = true,
    placeholder: (@Composable () -> Unit)? = null,
    label: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    interactionSource: MutableInteractionSource? = null,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
) {
    // editable becomes enabled; leadingIcon, backgroundColor, contentPadding, textAlign and
    // onClick keep the main defaults.
    TextEdit(
        value = text,
        onValueChange = onChange,
        modifier = modifier,
        singleLine = singleLine,
        enabled = editable,
        readOnly = isReadOnly,
        isError = isError,
        placeholder = placeholder,
        label = label,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        interactionSource = interactionSource,
        verticalAlignment = verticalAlignment,
    )
}
