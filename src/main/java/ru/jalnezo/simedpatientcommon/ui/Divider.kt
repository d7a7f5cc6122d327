/*
 * Draws horizontal divider lines in the app's line color. By default the line is 1dp thick and has
 * vertical padding taken from a dimension resource.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun Divider(
    modifier: Modifier = Modifier
        .padding(vertical = dimensionResource(id = R.dimen.default_control_padding))
) {
    // Passing any modifier replaces the default padding rather than adding to it.
    Divider(1.dp, modifier)
}

/**
 * The same line at another [thickness], e.g. Divider(2.dp).
 */
@Composable
fun Divider(
    thickness: Dp,
    modifier: Modifier = Modifier
        .padding(vertical = dimensionResource(id = R.dimen.default_control_padding))
) {
    // The color always comes from R.color.colorLine, whatever thickness is used.
    HorizontalDivider(
        modifier = modifier,
        thickness = thickness,
        color = colorResource(id = R.color.colorLine)
    )
}
