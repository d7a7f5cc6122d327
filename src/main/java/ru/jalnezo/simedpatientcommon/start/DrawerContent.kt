/*
 * Builds the navigation drawer's contents: a caller-supplied header, an optional main-screen item,
 * and one item per top-level destination from appState. Each destination click either navigates
 * right away or, while a record is in progress and confirmation is required, only stores the
 * target in stopRecordTarget for the caller to handle. Every click path then closes the drawer
 * through the given coroutine scope, because DrawerState.close is a suspend call.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.AppState
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination

@Composable
internal fun DrawerContent(
    navDrawerHeader: @Composable () -> Unit,
    useMainScreen: Boolean,
    isOnMainScreen: Boolean,
    appState: AppState,
    navController: NavHostController,
    scope: CoroutineScope,
    drawerState: DrawerState,
    useTaxationRequests: Boolean,
    recordInProcess: State<Boolean>,
    userShouldConfirmRecord: State<Boolean>,
    stopRecordTarget: MutableState<TopLevelDestination?>
) {
    // The width is capped at 275dp, and vertical scrolling keeps a long item list reachable on
    // short screens.
    ModalDrawerSheet(
        modifier = Modifier
            .widthIn(min = 0.dp, max = 275.dp)
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        drawerShape = RectangleShape,
        drawerContainerColor = colorResource(id = R.color.colorBackground)
    ) {
        navDrawerHeader()
        if (useMainScreen)
        // Popping back to MainPageRoute non-inclusively keeps the main page on the stack. The pop
        // is skipped when the main screen is already showing.
        NavigationMenuItem(titleId = R.string.nav_main, iconId = R.drawable.ic_home,
            selected = isOnMainScreen, onClick = {
                if (!isOnMainScreen) navController.popBackStack(MainPageRoute, inclusive = false)
                scope.launch {drawerState.close()}
            })
        // The taxation entry is shown only when useTaxationRequests is true. Every other
        // destination always passes this filter.
        appState.topLevelDestinations.filter {
            if (!useTaxationRequests) it != TopLevelDestination.TAXATION else true
        }.forEach {
            // An item is highlighted when isRouteInHierarchy matches the current destination
            // against that item's route.
            NavigationMenuItem(titleId = it.titleId, iconId = it.iconId,
            selected = appState.currentDestination.isRouteInHierarchy(it.route), onClick = {
                // While a record is being made, remember the target and let the user confirm leaving first
                if (recordInProcess.value && userShouldConfirmRecord.value) stopRecordTarget.value = it
                else appState.navigateToTopLevelDestination(it)
                scope.launch {drawerState.close()}
            })
        }
    }
}
