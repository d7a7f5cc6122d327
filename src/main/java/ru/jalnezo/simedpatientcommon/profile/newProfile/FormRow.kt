/*
 * Places a caption and a field on one vertically centred line, spaced by the app's default
 * padding. The required marker is part of the caption's text, not a separate view.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.withStyle
import ru.jalnezo.simedpatientcommon.R

/**
 * A titled form row: the title takes 30% of the width; the content the other 70% when fullWidth,
 * else its own width. A required field's title is marked with a red asterisk.
 */
@Composable
fun FormRow(
    title: String,
    modifier: Modifier = Modifier,
    required: Boolean = false,
    fullWidth: Boolean = true,
    content: @Composable () -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val errorColor = colorResource(R.color.colorRed)
        Text(
            buildAnnotatedString {
                append(title)
                // The marker is appended after a space as a red span: title "Имя" with required
                // gives "Имя *", with only " *" coloured.
                if (required) withStyle(SpanStyle(color = errorColor)) { append(" *") }
            },
            modifier = Modifier.weight(0.3f)
        )
        // Without fullWidth the content is the only unweighted child and is measured first at its
        // own width. The title, as the only weighted child, then takes all the remaining width.
        Box(modifier = if (fullWidth) Modifier.weight(0.7f) else Modifier) {
            content()
        }
    }
}
