package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.Page

/**
 * Navigation destination that shows the identity document page inside the shared Page layout; the
 * back stack entry is not read.
 */
private val recordConfirmationDestination: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    {
        Page(content = identityDocumentPageContent)
    }

private val identityDocumentPageContent: @Composable (ColumnScope.() -> Unit) =
    {
        IdentityDocumentPage()
    }
