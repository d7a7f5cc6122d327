/*
 * Draws R.drawable.logo in a box whose width and height come from the pin lock logo dimensions, so
 * the sign-in screens and the lock screen show it at the same size.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

/**
 * The app's logo at the size the lock screen shows it, for the top of the sign-in screens.
 */
@Composable
fun AppLogo() {
    // ContentScale.Fit scales the picture into that box without cropping it, and the null
    // description marks the logo as decorative.
    Image(
        painter = painterResource(id = R.drawable.logo),
        contentDescription = null,
        modifier = Modifier.size(
            dimensionResource(id = R.dimen.pin_lock_logo_width),
            dimensionResource(id = R.dimen.pin_lock_logo_height)
        ),
        contentScale = ContentScale.Fit
    )
}
