/*
 * Material3 buttons that share a rounded shape set by the default_border_radius dimension, with
 * primary and white colours read from resources. PrimaryButton and PrimaryButtonScaleable are
 * elevated buttons with an optional icon. The scaleable one shrinks its text until it fits on one
 * line. PrimaryButtonSmall is a compact variant with fixed 14sp text and tighter padding.
 * PaymentButton and the unbordered SecondaryButton hand their text and colours to it, while the
 * bordered SecondaryButton builds its own OutlinedButton.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * Elevated button with 3dp default elevation. An Unspecified fontSize falls back to PrimaryText
 * styling, and any other size uses plain Text at that size. The icon sits left of the label,
 * separated by default_padding, or above it with no gap when iconOnTop is true.
 */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorPrimary),
        contentColor = colorResource(R.color.colorWhite)
    ),
    iconOnTop: Boolean = false,
    fontSize: TextUnit = TextUnit.Unspecified,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        elevation = ButtonDefaults.elevatedButtonElevation(defaultElevation = 3.dp),
        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
        colors = colors
    ) {
        // The label is a composable lambda so both layouts below share the same font-size choice
        // without repeating it.
        val label = @Composable {
            if (fontSize == TextUnit.Unspecified) PrimaryText(text = text)
            else Text(text, fontSize = fontSize)
        }
        // Button content is a row, so outside the Column the icon and label end up side by side.
        if (iconOnTop) {
            // the icon above the label
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                icon?.invoke()
                label()
            }
        } else {
            // The spacer is added only together with an icon, so a text-only button has no leading
            // gap.
            icon?.let { icon ->
                icon()
                Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
            }
            label()
        }
    }
}

/**
 * The colours are fixed here. The text starts at default_text_size and is reduced step by step
 * until a single line fits the button's width.
 */
@Composable
fun PrimaryButtonScaleable(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // Only the numeric value of the dimension is reused as sp, so a 16dp resource becomes 16sp.
    val defaultFontSize = dimensionResource(R.dimen.default_text_size).value.sp
    // remember keeps the reduced size across the recompositions that each reduction causes.
    var fontSize by remember { mutableStateOf(defaultFontSize) }
    var readyToDraw by remember { mutableStateOf(false) }

    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        elevation = ButtonDefaults.elevatedButtonElevation(defaultElevation = 3.dp),
        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
        colors = ButtonDefaults.elevatedButtonColors(
            containerColor = colorResource(R.color.colorPrimary),
            contentColor = colorResource(R.color.colorWhite)
        )
    ) {
        icon?.let { icon ->
            icon()
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
        }
        // Shrinks the font until the text fits on one line; the text is drawn only once it fits.
        Text(
            text = text,
            modifier = Modifier
                .drawWithContent {
                    // Layouts that still overflow are measured but not painted, so the user never
                    // sees oversized text.
                    if (readyToDraw) drawContent()
                },
            fontSize = fontSize,
            textAlign = TextAlign.Center,
            maxLines = 1,
            softWrap = false,
            onTextLayout = { result ->
                if (result.didOverflowWidth) {
                    // Each overflowing layout cuts the size by 10%, which triggers another layout.
                    // Starting from 16sp, the sizes go 14.4, 12.96 and so on until the text fits.
                    fontSize *= 0.90
                } else {
                    // The first layout that fits horizontally unlocks drawing, and the size stays
                    // where it is.
                    readyToDraw = true
                }
            },
        )
    }
}

@Composable
fun PrimaryButtonSmall(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorPrimary),
        contentColor = colorResource(R.color.colorWhite)
    ),
    onClick: () -> Unit
) {
    // A 1dp minimum lets the button shrink to its content below Material's default minimum. The
    // caller's modifier comes after it, so it can still set a size.
    Button(
        onClick = onClick,
        modifier = Modifier
            .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp)
            .then(modifier),
        enabled = enabled,
        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
        colors = colors,
        contentPadding = PaddingValues(horizontal = 15.dp, vertical = 7.5.dp)
    ) {
        Text(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            text = text
        )
    }
}

@Composable
fun PaymentButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Only the container colour differs from PrimaryButtonSmall.
    PrimaryButtonSmall(
        text = text,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.elevatedButtonColors(
            containerColor = colorResource(R.color.colorPayButton),
            contentColor = colorResource(R.color.colorWhite)
        ),
        onClick = onClick
    )
}

@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    bordered: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // The container stays white when disabled, so only the text colour shows the disabled state.
    val colors = ButtonDefaults.buttonColors(
        containerColor = colorResource(R.color.colorWhite),
        contentColor = Color.Black,
        disabledContainerColor = colorResource(R.color.colorWhite),
        disabledContentColor = colorResource(R.color.colorDisabled)
    )

    if (bordered) {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp)
                .then(modifier),
            enabled = enabled,
            shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
            colors = colors,
            border = BorderStroke(
                1.dp, colorResource(
                    if (enabled) R.color.colorPrimary
                    else R.color.colorDisabled
                )
            ),
            contentPadding = PaddingValues(horizontal = 15.dp, vertical = 7.5.dp)
        ) {
            // An explicit centred Row keeps the icon and text vertically aligned, with a 5dp gap
            // instead of default_padding.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                icon?.let { icon ->
                    icon()
                    Spacer(Modifier.width(5.dp))
                }
                Text(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    text = text
                )
            }
        }
    } else {
        // Without a border, the button uses the same compact layout as PrimaryButtonSmall, only
        // with white colours.
        PrimaryButtonSmall(
            text = text,
            modifier = modifier,
            enabled = enabled,
            colors = colors,
            onClick = onClick
        )
    }
}
