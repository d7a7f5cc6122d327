/*
 * Shows the floating navigation bar only on the main screen while the keyboard is closed, sliding
 * it vertically, and sends the chosen tab to appState.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.AppState
import ru.jalnezo.simedpatientcommon.mainScreen.FloatingNavigationBar

@Composable
internal fun MainScreenBottomNavigation(
    isOnMainScreen: Boolean,
    isKeyboardOpen: State<Boolean>,
    appState: AppState,
) {
    // The slide offset is the bar's full height plus 50 px, so a 120 px bar moves 170 px.
    AnimatedVisibility(
        isOnMainScreen && !isKeyboardOpen.value,
        enter = slideInVertically { it + 50 },
        exit = slideOutVertically { it + 50 },
    ) {
        FloatingNavigationBar({ appState.navigateToTopLevelDestination(it) })
    }
}
