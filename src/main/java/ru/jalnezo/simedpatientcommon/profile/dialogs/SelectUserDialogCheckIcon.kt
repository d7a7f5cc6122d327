/*
 * Draws a check-mark image; its receiver limits calls to AnimatedVisibility content scopes.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

internal object SelectUserDialogCheckIcon {
    @Composable
    fun AnimatedVisibilityScope.Icon() {
        // A null content description marks the image as decorative for accessibility services.
        Image(
            painter = painterResource(R.drawable.ic_baseline_check_24),
            contentDescription = null,
        )
    }
}
