/*
 * Two spinners in the primary colour: a small one for inline use, and a centred 40dp one that
 * fills its box, optionally as a tap-blocking veil over content.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Small spinner in the primary colour, sized for a text line or a field's trailing icon. Passing
 * a modifier replaces the 24dp default size; a width alone gives a square of that width.
 */
@Composable
fun LoadingIndicator(
    modifier: Modifier = Modifier.size(24.dp)
) {
    // The 3dp stroke stays the same whatever size the modifier gives.
    CircularProgressIndicator(
        modifier = modifier,
        color = colorResource(id = R.color.colorPrimary),
        strokeWidth = 3.dp
    )
}

/**
 * A 40dp spinner centred in all the space it is given. With [overlay] it also lays a translucent
 * white veil over whatever is drawn beneath it and swallows the taps meant for it, for a loader
 * drawn over content that stays on screen.
 */
@Composable
fun FullScreenLoadingIndicator(
    overlay: Boolean = false
) {
    Box(
        modifier = if (overlay) {
            // White at 0.6 alpha dims the content beneath without hiding it. The clickable, with
            // no indication and an empty onClick, consumes taps across the whole box without a
            // ripple, so nothing underneath reacts to them.
            Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.colorWhite).copy(alpha = 0.6f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                )
        } else {
            Modifier.fillMaxSize()
        },
        contentAlignment = Alignment.Center
    ) {
        // This explicit size replaces LoadingIndicator's 24dp default.
        LoadingIndicator(Modifier.size(40.dp))
    }
}
