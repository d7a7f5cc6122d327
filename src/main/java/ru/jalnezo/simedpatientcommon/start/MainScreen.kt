/*
 * Builds the app's main Compose shell: a modal navigation drawer wrapping a Scaffold whose top
 * bar, floating button, body and drawer content come from helper builders. All of them share one
 * app state, one nav controller and a set of view models scoped to the hosting activity. Effects
 * keyed to the composition do several jobs: they track whether the reception-record flow is on the
 * back stack and reset its view models after it is left, collect the unread-notification count and
 * the active user, and keep receivers registered for as long as the screen is composed. Launch and
 * new intents are routed to their target view once the nav graph has an entry. Three dialogs are
 * shown whenever their nullable state holds a value, and small helpers cover activity switching,
 * keyboard visibility and drawer items.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchMapRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionViewModel
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2 as SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.rememberAppState
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel
import ru.jalnezo.simedpatientcommon.profile.SetIdentityDocumentDialogs
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserSelectDialogs
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRequestViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

/**
 * Starts the given activity and finishes this one, so pressing back from the new activity does not
 * return here.
 */
internal fun ComponentActivity.startNewActivity(targetActivityClass: Class<*>) {
	val intent = Intent(this, targetActivityClass)
	startActivity(intent)
	finish() // Закрываем текущую активность
}

/**
 * Reports whether the soft keyboard is shown, as Compose state. A global layout listener compares
 * the visible window frame with the root view height. Example: with a root height of 2000 px and a
 * visible bottom of 1400 px, the hidden 600 px exceeds 15% (300 px), so the result is true. The
 * listener is registered once per view and handed to keyboardListenerDisposer, together with that
 * view, when the effect leaves.
 */
@Composable
private fun keyboardVisibilityAsState(): State<Boolean> {
	val isKeyboardVisible = remember { mutableStateOf(false) }
	val view = androidx.compose.ui.platform.LocalView.current
	DisposableEffect(view) {
		val listener = android.view.ViewTreeObserver.OnGlobalLayoutListener {
			val rect = android.graphics.Rect()
			view.getWindowVisibleDisplayFrame(rect)
			val screenHeight = view.rootView.height

			val keypadHeight = screenHeight - rect.bottom
			isKeyboardVisible.value = keypadHeight > screenHeight * 0.15
		}

		view.viewTreeObserver.addOnGlobalLayoutListener(listener)

		onDispose {
			keyboardListenerDisposer(view, listener)
		}
	}
	return isKeyboardVisible
}

/**
 * Drawer entry with square corners, a primary-colored 24 dp icon and a light-gray background when
 * selected.
 */
@Composable
fun NavigationMenuItem(
	titleId: Int,
	iconId: Int,
	selected: Boolean,
	onClick: () -> Unit
) {
	val shape = RectangleShape
	NavigationDrawerItem(
		label = { Text(stringResource(titleId), modifier = Modifier.padding(start = 10.dp), color = colorResource(R.color.colorBlackText), fontWeight = FontWeight.SemiBold) },
		selected = selected,
		onClick = onClick,
		icon = { Icon(painterResource(iconId), null, modifier = Modifier.size(24.dp), colorResource(R.color.colorPrimary)) },
		shape = shape,
		colors = NavigationDrawerItemDefaults.colors(selectedContainerColor = Color.LightGray, unselectedContainerColor = colorResource(R.color.colorBackground))
	)
}

/**
 * Root composable of the main screen. Passing a non-null singleBranch makes rememberAppState treat
 * this as the main activity.
 */
@Composable
fun MainScreen(
	headerContent: @Composable () -> Unit = {},
	singleBranch: Int? = null,
	branchAdditionalInfo: (@Composable () -> Unit)? = null,
	branchBottomInfo: (@Composable () -> Unit)? = null,
	showPromotionsOnMainPage: Boolean = true,
	bonusCard: @Composable (UserDataModel) -> Unit = {}
){
	// The screen must be hosted directly in a ComponentActivity; otherwise this cast throws.
	val activity: ComponentActivity = LocalContext.current as ComponentActivity
	val appState = rememberAppState(isMainActivity = singleBranch != null)

	val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
	val scope = rememberCoroutineScope()

	val navController = appState.navController
	val currentBackStackEntryAsState = navController.currentBackStackEntryAsState()

	// Every view model is scoped to the activity rather than to a nav entry, so the same instances
	// are shared with any screen that requests them from this activity and survive navigation.
	val appStateViewModel = viewModel<AppStateViewModel>(activity)
	val userDataViewModel = viewModel<UserDataViewModel>(activity)
	val selectUserViewModel = viewModel<SelectUserViewModel>(activity)
	val userConsentViewModel = viewModel<UserConsentViewModel>(activity)
	val notificationsViewModel = viewModel<NotificationsViewModel>(activity)
	val receptionRecordManagementViewModel = viewModel<ReceptionRecordManagementViewModel>(activity)
	val profileNavigationModel = viewModel<ProfileNavigationModel>(activity)
	val taxationRequestViewModel = viewModel<TaxationRequestViewModel>(activity)
	val identityDocumentViewModel = viewModel<IdentityDocumentViewModel>(activity)
	val workerSelectionViewModel = viewModel<WorkerSelectionViewModel>(activity)
	val doctorSelectionViewModel = viewModel<DoctorSelectionViewModel>(activity)
	val createReceptionRecordViewModel = viewModel<CreateReceptionRecordViewModel>(activity)
	val receptionRecordViewModel = viewModel<ReceptionRecordViewModel>(activity)

	val userAtConfirmationPage = receptionRecordViewModel.isUserAtConfirmationPage.collectAsState()
	val mainUser = userDataViewModel.mainUser.collectAsState()
	val recordForReviewState = appState.recordForReview.collectAsState()
	// A non-null value holds the booked date text and shows the confirmation dialog below. The
	// body sets it through a callback, and both ways of closing the dialog set it back to null.
	var recordDateConfirmDialogParam by remember { mutableStateOf<String?>(null) }
	// Kept as a MutableState object, not a delegated var, so the drawer and top bar can write the
	// destination the user tried to open. The stop-recording dialog is shown while it is non-null.
	val confirmStopReceptionRecordTargetDestination = remember { mutableStateOf<TopLevelDestination?>(null) }
	val navigationDrawerGesturesEnabled = appStateViewModel.navDrawerGesturesEnabled.collectAsState()
	val isKeyboardVisible = keyboardVisibilityAsState()

	// Replaced by the unread-count collector below, then passed to the top bar.
	var notificationsIcon by remember { mutableIntStateOf(R.drawable.ic_notify) }

	// True while any back stack entry belongs to the reception-record route hierarchy; the drawer
	// and top bar use it to decide whether leaving needs confirmation.
	var isReceptionRecording by remember { mutableStateOf(false) }

	val backStack by navController.currentBackStack.collectAsState()
	// Read once per composition lifetime; a later change to this option is not picked up until the
	// screen is recreated.
	val useMainScreen = remember { DataPathDefault.useMainScreen(activity) }
	// True while no destination is shown yet or the main page is the current destination
	val isOnMainScreen = remember(currentBackStackEntryAsState.value) {
		currentBackStackEntryAsState.value?.destination?.let { !it.hasRoute(MainPageRoute::class) } != true
	}
	// Same as above: the setting is read once and remembered.
	val useTaxationRequests = remember { SettingsManager.getBooleanOption(activity, SettingType.UseTaxationRequests) }

	// Runs on every change of the current entry. The first branch only marks that recording has
	// started. After leaving, the reset runs only if 250 ms pass with no further entry change,
	// because a new change cancels this coroutine, and the next run decides again from the
	// then-current back stack.
	LaunchedEffect(currentBackStackEntryAsState.value) {
		if (backStack.find { it.destination.isRouteInHierarchy(ReceptionRecordRoute::class) } != null){
			isReceptionRecording = true
		}else if (isReceptionRecording) {
			delay(250)
			receptionRecordViewModel.init()
			createReceptionRecordViewModel.reset()
			userConsentViewModel.reset()
			workerSelectionViewModel.reset()
			doctorSelectionViewModel.reset()
			isReceptionRecording = false
		}
	}

	LaunchedEffect(Unit) {
		// Notifications are loaded first, then the unread count is mapped to the icon.
		// collectLatest never returns, which is why this collector and the user collector each
		// have their own LaunchedEffect.
		notificationsViewModel.loadAllNotifications()
		notificationsViewModel.unreadCount.collectLatest(mainScreenNotificationsCollector(iconState = { notificationsIcon = it }))
	}
	LaunchedEffect(Unit) {
		// Every change of the active user is forwarded to the reception-record management view
		// model, and a newer value cancels the handling of the previous one.
		userDataViewModel.activeUser.collectLatest(mainScreenUserCollector(userDataViewModel = receptionRecordManagementViewModel))
	}

	// Receivers are registered once when the screen enters composition, and mainScreenDisposer
	// receives the same three view models when it leaves.
	DisposableEffect(Unit) {
		userConsentViewModel.registerReceivers()
		userDataViewModel.registerReceivers()
		taxationRequestViewModel.registerReceivers()
		onDispose { mainScreenDisposer(userConsentViewModel, userDataViewModel, taxationRequestViewModel) }
	}


	LaunchedEffect(Unit) {
		// The NavHost in the Scaffold may set its graph after this starts: navigating waits for its first entry.
		navController.currentBackStackEntryFlow.first()
		// Intents delivered to the already running activity are routed the same way as the
		// launching intent. The listener is added before the launch intent is handled.
		activity.addOnNewIntentListener { intent ->
			appState.showTargetView(activity, intent.extras)
		}
		appState.showTargetView(activity, activity.intent.extras)
	}

	UserSelectDialogs(navController)
	SetIdentityDocumentDialogs(navController)

	// The pending record is destructured into the reception record and a barcode. Accepting clears
	// the request first, so the dialog disappears, then posts navigation to the receptions screen
	// with the review dialog open. Dismissing only clears the request.
	recordForReviewState.value?.let { (receptionRecord, barcode) ->
		val message = "Пожалуйста, оцените посещение ${receptionRecord.doctorName} ${receptionRecord.workerName} " +
				"и оставьте отзыв о приеме"

		ConfirmationDialog(title = "Ваше мнение важно!", message = message,
			onAccept = {
				appState.resetRecordForReview()
				activity.runOnUiThread {
					appState.navigateToReceptions(
						receptionRecord.medorgId, receptionRecord.internetEntryGUID, barcode,
						showReviewDialog = true)
				}
			},
			onDismiss = { appState.resetRecordForReview() }
		)
	}

	recordDateConfirmDialogParam?.let { date ->
		AlertDialog(
			containerColor = colorResource(R.color.colorWhite),
			onDismissRequest = { recordDateConfirmDialogParam = null },
			confirmButton = {
				TextButton(
					onClick = { recordDateConfirmDialogParam = null },
					colors = ButtonDefaults.textButtonColors(
						contentColor = colorResource(R.color.colorPrimary)
					),
				) { Text(text = "Ок") }
			},
			title = {
				Text(
					text = "Вы записаны на $date\nНе опаздывайте, хорошего дня!",
					modifier = Modifier.fillMaxWidth(),
					fontSize = 16.sp,
					fontWeight = FontWeight.Bold,
					textAlign = TextAlign.Center
				)},
			text = { Image(painter = painterResource(R.drawable.ic_next_record_picture), contentDescription = null) }
		)
	}

	// Accepting goes to the destination the user tried to open and then clears the request;
	// dismissing keeps the user in the unfinished record flow.
	confirmStopReceptionRecordTargetDestination.value?.let {
		ConfirmationDialog(title = "Запись на прием",
			message = "Запись на прием еще не оформлена. Хотите отменить оформление?",
			onAccept = {
				appState.navigateToTopLevelDestination(it)
				confirmStopReceptionRecordTargetDestination.value = null
			},
			onDismiss = { confirmStopReceptionRecordTargetDestination.value = null } )
	}

		// The drawer's contents depend on whether the main page is current, the taxation option
		// and the reception-flow flags, so the drawer can route its clicks through the
		// stop-recording confirmation.
		ModalNavigationDrawer(
			drawerContent = mainScreenDrawerContent(builtinContent = headerContent, branchHeaderTopVisible = useMainScreen,
				isOnMainScreen = isOnMainScreen,
				appState = appState, navController = navController, coroutineScope = scope, drawerState = drawerState,
				useTaxationRequests = useTaxationRequests,
				confirmStopReceptionRecordTargetDestination = confirmStopReceptionRecordTargetDestination,
				userAtConfirmationPage = userAtConfirmationPage, isReceptionRecording = isReceptionRecording),
			drawerState = drawerState,
			gesturesEnabled = (drawerState.isOpen ||
				(currentBackStackEntryAsState.value?.destination?.let {
					// Gestures stay enabled while the drawer is open, so it can be swiped shut.
					// Otherwise they need a current destination outside the branch map hierarchy
					// and the view model flag set to true. On the map with the flag true, a closed
					// drawer cannot be swiped open; with no current entry, gestures are off.
					!it.isRouteInHierarchy(BranchMapRoute::class) && navigationDrawerGesturesEnabled.value == true
				} == true)),
			content = {
				Scaffold(
					topBar = mainScreenTopBar(appStateViewModel = appStateViewModel, scope = scope,
						drawerState = drawerState, activity = activity, navController = navController,
						isReceptionRecording = isReceptionRecording, userAtConfirmationPage = userAtConfirmationPage,
						confirmStopReceptionRecordTargetDestination = confirmStopReceptionRecordTargetDestination,
						currentBackStackEntryAsState = currentBackStackEntryAsState, notificationsIcon = notificationsIcon),
					floatingActionButton = mainScreenFab(isOnMainScreen, isKeyboardVisible,
						appState),
					floatingActionButtonPosition = FabPosition.Center,
					containerColor = Color.White,
					content = mainScreenBody(
						appState = appState, branchSetInOptions = useMainScreen,
						singleBranch = singleBranch, showPromotionsOnMainPage = showPromotionsOnMainPage,
						navController = navController,
						additionalInfo = branchAdditionalInfo, bottomInfo = branchBottomInfo, bonusCard = bonusCard,
						profileNavigationModel = profileNavigationModel, mainUser = mainUser,
						identityDocumentViewModel = identityDocumentViewModel, activity = activity,
						userDataViewModel = userDataViewModel, scope = scope,
						recordDateConfirmDialogParam = { recordDateConfirmDialogParam = it },
						selectUserViewModel = selectUserViewModel)
				)
			}
		)
}
