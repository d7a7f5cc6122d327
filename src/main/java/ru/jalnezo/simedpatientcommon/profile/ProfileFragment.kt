package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * Destination content. The back stack entry and its arguments are ignored.
 */
private val lambda1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    IdentityDocumentPage()
}
