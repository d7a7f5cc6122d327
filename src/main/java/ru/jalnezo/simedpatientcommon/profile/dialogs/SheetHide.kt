/*
 * Orders a bottom sheet's closing so that its callbacks run only after the slide-out animation.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/**
 * Slides the sheet away, then runs the action and dismisses the sheet (the action also runs when
 * the hiding animation is cancelled).
 */
@OptIn(ExperimentalMaterial3Api::class)
suspend fun SheetState.runSheetHide(action: () -> Unit, onDismiss: () -> Unit) {
    try {
        hide()
    } finally {
        // finally also covers a hide cut short by cancellation. action always runs before
        // onDismiss, and if action throws, onDismiss is skipped.
        action()
        onDismiss()
    }
}
