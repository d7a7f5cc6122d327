/*
 * Composable wrappers around Material 3 Text, one for each text role, fix the font size, weight
 * and colour so callers only choose a role and pass the string. Shared sizes come from dimension
 * resources and colours from colour resources; the fixed sp values are used directly. Most
 * wrappers pass the caller's modifier on unchanged, while TextH1 puts its own padding in front of
 * it. InfoText combines an icon with SecondaryText.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun TextH1(
    text: String,
    modifier: Modifier = Modifier,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null
) {
    // The built-in padding is chained before the caller's modifier, so caller padding adds inside
    // the 11dp top and 15dp end instead of replacing them. The dimension's number is reused as sp,
    // so a 24dp resource gives 24sp and follows the user's font scale.
    Text(
        text,
        modifier = Modifier
            .padding(top = 11.dp, end = 15.dp)
            .then(modifier),
        style = TextStyle(
            fontWeight = FontWeight.Bold
        ),
        fontSize = dimensionResource(id = R.dimen.head_fragment).value.sp,
        onTextLayout = onTextLayout
    )
}

@Composable
fun TextH3(
    text: String,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    textAlign: TextAlign? = null
) {
    // minLines reserves height even for short text: with minLines 2, a one-line heading still
    // takes two lines of space.
    Text(
        text,
        modifier = modifier,
        style = TextStyle(
            fontWeight = FontWeight.Bold
        ),
        fontSize = 18.sp,
        textAlign = textAlign,
        minLines = minLines
    )
}

@Composable
fun TextH4(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text,
        modifier = modifier,
        fontSize = 16.sp
    )
}

@Composable
fun PrimaryText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    Text(
        text,
        modifier = modifier,
        fontSize = dimensionResource(id = R.dimen.default_text_size).value.sp,
        textAlign = textAlign,
    )
}

@Composable
fun PrimaryTextError(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    // Same size as PrimaryText, with only the warning colour added.
    Text(
        text,
        modifier = modifier,
        fontSize = dimensionResource(id = R.dimen.default_text_size).value.sp,
        color = colorResource(id = R.color.colorWarning),
        textAlign = textAlign
    )
}

@Composable
fun ClickableText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    onClick: (String) -> Unit
) {
    Text(
        text,
        modifier = modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onClick(text) },
        fontSize = dimensionResource(id = R.dimen.default_text_size).value.sp,
        color = colorResource(id = R.color.colorPrimary),
        textAlign = textAlign
    )
}

@Composable
fun PrimaryBoldText(
    text: String
) {
    // Fixed 16sp bold with the default colour; there is no modifier parameter, so placement
    // depends on the parent layout.
    Text(
        text,
        fontSize = 16.sp,
        style = TextStyle(
            fontWeight = FontWeight.Bold
        )
    )
}

@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    // The colour goes through the style; the explicit color parameter is left unspecified, so the
    // style colour is used.
    Text(
        text,
        modifier = modifier,
        fontSize = dimensionResource(id = R.dimen.secondary_text_size).value.sp,
        style = TextStyle(
            color = colorResource(id = R.color.colorTextSecondary)
        ),
        textAlign = textAlign
    )
}

@Composable
fun SecondaryBoldText(
    text: String
) {
    // Bold at the secondary size but without the secondary colour, so it keeps the default content
    // colour.
    Text(
        text,
        fontSize = dimensionResource(id = R.dimen.secondary_text_size).value.sp,
        style = TextStyle(
            fontWeight = FontWeight.Bold
        )
    )
}

@Composable
fun PlaceholderText(
    text: String,
    singleLine: Boolean = true,
    modifier: Modifier = Modifier
) {
    Text(
        text,
        modifier = if(singleLine) {
            modifier
        } else {
            modifier.padding(top = 3.dp)
        },
        fontSize = dimensionResource(id = R.dimen.default_text_size).value.sp,
        style = TextStyle(
            color = colorResource(id = R.color.palceholderText)
        ),
        minLines = if(singleLine) {
            1
        } else {
            2
        }
    )
}

@Composable
fun PrimaryTextMicro(
    text: String
) {
    // Fixed 12sp with no resource, so it does not follow the dimension files.
    Text(
        text,
        fontSize = 12.sp
    )
}

/**
 * A hint for the user: secondary text after an info icon in the primary colour.
 */
@Composable
fun InfoText(
    text: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the text.
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colorResource(id = R.color.colorPrimary)
        )
        // spacedBy puts 5dp between icon and text, and top alignment keeps the icon beside the
        // first line when the text wraps.
        SecondaryText(text)
    }
}
