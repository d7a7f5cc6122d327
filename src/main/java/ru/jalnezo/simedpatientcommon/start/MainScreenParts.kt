/*
 * Factory functions that package MainScreen's states, view models and callbacks into the slot
 * lambdas its layout takes: drawer, top bar, bottom navigation and body. Each one is a thin
 * forwarding call that renames parameters for the composable it wraps. The notifications collector
 * builds a fresh int state seeded with ic_notify for every count, lets updateNotificationsIcon
 * work on it and reports whatever value the state ends with. The user collector always resets the
 * current reception first; only for a non-null patient does it then make him the current user, so
 * a null leaves just the reset. Nothing here keeps state: every State passed in belongs to the
 * caller.
 */
package ru.jalnezo.simedpatientcommon.start

import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.AppState
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRequestViewModel

// The parts MainScreen builds its drawer, bars, body and effects from.

/** Detaches the keyboard-visibility listener from the view. */
internal fun keyboardListenerDisposer(view: View, listener: ViewTreeObserver.OnGlobalLayoutListener) {
    // The helper is built and disposed in the same call, so invoking this function performs the
    // removal immediately rather than scheduling it.
    RemoveGlobalLayoutListenerOnDispose(view, listener).dispose()
}

/** Unregisters the broadcast receivers of the three view models. */
internal fun mainScreenDisposer(
    consentModel: UserConsentViewModel,
    userModel: UserDataViewModel,
    taxationModel: TaxationRequestViewModel
) {
    // As with the keyboard disposer, the cleanup runs as soon as this is called, for all three
    // models together.
    UnregisterReceiversOnDispose(consentModel, userModel, taxationModel).dispose()
}

/** Turns each unread-message count into the notifications icon. */
internal fun mainScreenNotificationsCollector(iconState: (Int) -> Unit): suspend (Int) -> Unit =
    { count ->
        val icon = mutableIntStateOf(R.drawable.ic_notify)
        updateNotificationsIcon(count, icon)
        iconState(icon.intValue)
    }

/** A change of the active patient closes the visit opened for the previous one; the visits' actions act for him. */
internal fun mainScreenUserCollector(userDataViewModel: ReceptionRecordManagementViewModel): suspend (UserDataModel?) -> Unit =
    { user -> userDataViewModel.resetCurrentReception(); user?.let { userDataViewModel.setCurrentUser(it) } }

/**
 * The drawer's useMainScreen comes from branchHeaderTopVisible, while the body's flag of the same
 * name comes from branchSetInOptions, so keep the two apart when changing either.
 * isReceptionRecording arrives as a plain Boolean. rememberUpdatedState inside the lambda turns it
 * into a State that each recomposition of the slot refreshes, so callbacks that DrawerContent
 * holds read the latest value.
 */
internal fun mainScreenDrawerContent(
    builtinContent: @Composable () -> Unit,
    branchHeaderTopVisible: Boolean,
    isOnMainScreen: Boolean,
    appState: AppState,
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    useTaxationRequests: Boolean,
    confirmStopReceptionRecordTargetDestination: MutableState<TopLevelDestination?>,
    userAtConfirmationPage: State<Boolean>,
    isReceptionRecording: Boolean,
): @Composable () -> Unit = {
    DrawerContent(
        navDrawerHeader = builtinContent,
        useMainScreen = branchHeaderTopVisible,
        isOnMainScreen = isOnMainScreen,
        appState = appState,
        navController = navController,
        scope = coroutineScope,
        drawerState = drawerState,
        useTaxationRequests = useTaxationRequests,
        recordInProcess = rememberUpdatedState(isReceptionRecording),
        userShouldConfirmRecord = userAtConfirmationPage,
        stopRecordTarget = confirmStopReceptionRecordTargetDestination
    )
}

/**
 * The recording flag is wrapped with rememberUpdatedState the same way as in the drawer, and the
 * activity serves as the context MainScreenTopBar takes. notificationsIcon is a drawable resource
 * id.
 */
internal fun mainScreenTopBar(
    appStateViewModel: AppStateViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    activity: ComponentActivity,
    navController: NavHostController,
    isReceptionRecording: Boolean,
    userAtConfirmationPage: State<Boolean>,
    confirmStopReceptionRecordTargetDestination: MutableState<TopLevelDestination?>,
    currentBackStackEntryAsState: State<NavBackStackEntry?>,
    notificationsIcon: Int,
): @Composable () -> Unit = {
    MainScreenTopBar(
        appStateViewModel = appStateViewModel,
        scope = scope,
        drawerState = drawerState,
        context = activity,
        navController = navController,
        recordInProcess = rememberUpdatedState(isReceptionRecording),
        userShouldConfirmRecord = userAtConfirmationPage,
        stopRecordTarget = confirmStopReceptionRecordTargetDestination,
        backStackEntry = currentBackStackEntryAsState,
        notificationsIcon = notificationsIcon
    )
}

/**
 * Despite the slot's name, this lambda only places MainScreenBottomNavigation. Keyboard visibility
 * goes in as a State, so its value is read inside the navigation and a change does not require
 * rebuilding this lambda.
 */
internal fun mainScreenFab(
    isOnMainScreen: Boolean,
    isKeyboardVisible: State<Boolean>,
    appState: AppState,
): @Composable () -> Unit = {
    MainScreenBottomNavigation(isOnMainScreen, isKeyboardVisible, appState)
}

/**
 * Null branch extras become empty composables, so the nav host always gets both slots.
 * MainScreenNavHostContent returns a padding-taking composable, which is called at once with the
 * padding this slot is handed. recordDateConfirmDialogParam is passed through unchanged as
 * confirmedRecordDateState.
 */
internal fun mainScreenBody(
    appState: AppState,
    branchSetInOptions: Boolean,
    singleBranch: Int?,
    showPromotionsOnMainPage: Boolean,
    navController: NavHostController,
    additionalInfo: (@Composable () -> Unit)?,
    bottomInfo: (@Composable () -> Unit)?,
    bonusCard: @Composable (UserDataModel) -> Unit,
    profileNavigationModel: ProfileNavigationModel,
    mainUser: State<UserDataModel?>,
    identityDocumentViewModel: IdentityDocumentViewModel,
    activity: ComponentActivity,
    userDataViewModel: UserDataViewModel,
    scope: CoroutineScope,
    recordDateConfirmDialogParam: (String) -> Unit,
    selectUserViewModel: SelectUserViewModel,
): @Composable (PaddingValues) -> Unit = { innerPaddings ->
    MainScreenNavHostContent(
        appState = appState,
        useMainScreen = branchSetInOptions,
        singleBranch = singleBranch,
        showPromotionsOnMainPage = showPromotionsOnMainPage,
        navController = navController,
        branchAdditionalInfo = additionalInfo ?: {},
        branchBottomInfo = bottomInfo ?: {},
        bonusCard = bonusCard,
        profileNavigationModel = profileNavigationModel,
        mainUserState = mainUser,
        identityDocModel = identityDocumentViewModel,
        activity = activity,
        userModel = userDataViewModel,
        scope = scope,
        confirmedRecordDateState = recordDateConfirmDialogParam,
        selectUserModel = selectUserViewModel
    )(innerPaddings)
}

/** The title of the main screen's top bar: the clinic's logo. */
@Composable
internal fun mainScreenTitle() {
    // Only the height is fixed, at 32dp; the null contentDescription marks the logo as decorative
    // for accessibility services.
    Image(
        painter = painterResource(R.drawable.logo_text),
        contentDescription = null,
        modifier = Modifier.height(32.dp)
    )
}

/**
 * Opens the drawer. While a page has turned the drawer off (a document view), the icon is a back
 * arrow instead.
 */
@Composable
internal fun MainScreenNavigationIcon(
    appStateViewModel: AppStateViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    context: ComponentActivity,
) {
    // collectAsState recomposes this button whenever the flow changes, so a page turning drawer
    // gestures off swaps the icon and the tap action together.
    val drawerEnabled by appStateViewModel.navDrawerGesturesEnabled.collectAsState()
    // Opening the drawer is a suspending animation, hence the launch in the caller's scope. The
    // back branch goes through the activity's OnBackPressedDispatcher, so registered back handlers
    // receive it just as they would a system back press.
    IconButton(onClick = {
        if (drawerEnabled) scope.launch { drawerState.open() }
        else context.onBackPressedDispatcher.onBackPressed()
    }) {
        // The icon is chosen from the same flag as the click action, so what is shown always
        // matches what a tap does.
        Icon(
            imageVector = if (drawerEnabled) Icons.Filled.Menu else Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
    }
}
