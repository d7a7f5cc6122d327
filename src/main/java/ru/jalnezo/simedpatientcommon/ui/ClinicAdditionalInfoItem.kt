/*
 * Lays out one info entry from three resource ids: a 56dp picture, then a column with the title
 * above the text, and an optional divider below the row.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * One entry of a clinic's "about us" block, supplied by the clinic's app: a picture on the left,
 * a bold title and a text beside it. [showDivider] draws a line under the entry, to separate it
 * from the next one.
 */
@Composable
fun ClinicAdditionalInfoItem(
    @DrawableRes icon: Int,
    @StringRes title: Int,
    @StringRes text: Int,
    showDivider: Boolean
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The 10dp above and below each row give the gap between consecutive entries, and 15dp
        // separates the picture from the texts.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fit keeps the whole picture visible inside the 56dp square whatever its proportions.
            Image(
                painter = painterResource(id = icon),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                contentScale = ContentScale.Fit
            )
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Both ids are resolved while composing, so each must name an existing string
                // resource; a missing one throws.
                PrimaryBoldText(text = stringResource(id = title))
                SecondaryText(text = stringResource(id = text))
            }
        }
        // The divider sits inside the entry's column, below the row and its padding.
        if (showDivider) {
            Divider(Modifier)
        }
    }
}
