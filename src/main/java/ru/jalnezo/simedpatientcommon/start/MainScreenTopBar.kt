/*
 * Builds the main screen's top app bar with a title, a drawer navigation icon and a notifications
 * button on a gray background. The notifications button checks the record state before it
 * navigates. While a record is in progress and the user must confirm it, the tap only stores
 * NOTIFICATIONS in stopRecordTarget, and nothing navigates. Otherwise it opens notifications,
 * unless the current destination already lies within the notifications route.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsRoute
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotifications

@Composable
internal fun MainScreenTopBar(
    appStateViewModel: AppStateViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    context: ComponentActivity,
    navController: NavHostController,
    recordInProcess: State<Boolean>,
    userShouldConfirmRecord: State<Boolean>,
    stopRecordTarget: MutableState<TopLevelDestination?>,
    backStackEntry: State<NavBackStackEntry?>,
    notificationsIcon: Int,
) {
    TopAppBar(
        title = { mainScreenTitle() },
        navigationIcon = {
            MainScreenNavigationIcon(
                appStateViewModel,
                scope,
                drawerState,
                context,
            )
        },
        actions = {
            IconButton(
                onClick = {
                    if (recordInProcess.value &&
                        userShouldConfirmRecord.value
                    ) {
                        // Both flags must be true for this branch. On this path nothing navigates,
                        // and the only effect is the requested target written into the shared
                        // MutableState.
                        stopRecordTarget.value = TopLevelDestination.NOTIFICATIONS
                    } else {
                        // Nothing happens when there is no current back-stack entry. The hierarchy
                        // check stops a tap on the notifications screen from pushing a second copy
                        // of it.
                        backStackEntry.value?.destination?.let { destination ->
                            if (!destination.isRouteInHierarchy(NotificationsRoute::class)) {
                                navController.navigateToNotifications(false)
                            }
                        }
                    }
                },
            ) {
                // The image follows notificationsIcon, so a new value swaps the icon.
                Image(
                    painter = painterResource(id = notificationsIcon),
                    contentDescription = null,
                )
            }
        },
        colors =
            TopAppBarDefaults.topAppBarColors(
                containerColor = colorResource(R.color.colorBackgroundGray),
            ),
    )
}
