package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

/**
 * Edit icon tinted with the primary colour. The null description leaves it unannounced.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(Icons.Default.Create, null, tint = colorResource(R.color.colorPrimary))
}

/**
 * The AnimatedVisibilityScope receiver means this can only run as AnimatedVisibility content. The
 * text is centred.
 */
private val lambda2: @Composable AnimatedVisibilityScope.() -> Unit = {
    PrimaryText(stringResource(R.string.identity_document_sent), textAlign = TextAlign.Center)
}
