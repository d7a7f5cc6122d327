/*
 * Builds the app's main navigation graph inside a full-screen, padded column and wires each
 * screen's callbacks to navigation or account actions. The class receives its controllers, view
 * models, feature flags and composable slots through its constructor. Calling the instance as a
 * composable registers every destination in one NavHost. The flags decide the start route and the
 * branch title style. Callbacks either switch top-level tabs through AppState or push and pop
 * routes on the injected NavHostController. The NavHost is bound to appState.navController, so
 * that controller and the injected navController must be the same for these direct callbacks to
 * act on this graph.
 */
package ru.jalnezo.simedpatientcommon.start

import android.app.NotificationManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesScreen
import ru.jalnezo.simedpatientcommon.clinics.clientCard.ClientCardScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorker
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.navigateToReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.faq.FAQScreen
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblemMessages
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionScreen
import ru.jalnezo.simedpatientcommon.clinics.service.ServicesScreen
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToDoctor
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToService
import ru.jalnezo.simedpatientcommon.core.AppState
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsScreen
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotificationMessages
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentScreen
import ru.jalnezo.simedpatientcommon.profile.ProfileScreen
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddFamilyProfile
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile
import ru.jalnezo.simedpatientcommon.taxCerts.TaxCertsScreen
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Holds everything the graph needs for the lifetime of one composition. useMainScreen,
 * singleBranch and showPromotionsOnMainPage shape the start route and titles. The three composable
 * lambdas are slots forwarded unchanged to the branch and client card screens. scope runs
 * confirmedRecordDateState off the click path.
 */
internal class MainScreenNavHostContent(
    private val appState: AppState,
    private val useMainScreen: Boolean,
    private val singleBranch: Int?,
    private val showPromotionsOnMainPage: Boolean,
    private val navController: NavHostController,
    private val branchAdditionalInfo: @Composable () -> Unit,
    private val branchBottomInfo: @Composable () -> Unit,
    private val bonusCard: @Composable (UserDataModel) -> Unit,
    private val profileNavigationModel: ProfileNavigationModel,
    private val mainUserState: State<UserDataModel?>,
    private val identityDocModel: IdentityDocumentViewModel,
    private val activity: ComponentActivity,
    private val userModel: UserDataViewModel,
    private val scope: CoroutineScope,
    private val confirmedRecordDateState: (String) -> Unit,
    private val selectUserModel: SelectUserViewModel,
) {
    /**
     * As an operator invoke, the object is called like a composable function with the padding
     * supplied by the enclosing scaffold.
     */
    @Composable
    operator fun invoke(innerPaddings: PaddingValues) {
        ExitAppBackHandler(enabled = true)
        // The background is applied before the padding, so the colour also fills the area under
        // the insets while the content itself starts inside them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.colorBackground))
                .padding(innerPaddings),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The start route depends only on useMainScreen. When it is false, BranchesRoute is
            // the root and MainPageRoute is not on the back stack at launch.
            NavHost(
                navController = appState.navController,
                startDestination = if (useMainScreen) MainPageRoute else BranchesRoute
            ) {
                // The small title is used only when a fixed branch is set and promotions are
                // shown. With singleBranch = 5 and showPromotionsOnMainPage = true it is true;
                // with singleBranch = null it is false whatever the flag.
                val smallTitle = singleBranch != null && showPromotionsOnMainPage
                // The branches top bar is hidden only when branches is the start route and
                // promotions are shown. For example, useMainScreen = false with
                // showPromotionsOnMainPage = true gives true.
                val noBranchTitle = !useMainScreen && showPromotionsOnMainPage
                // Both the forward and the pop exit slide the main page out to the left. The
                // lambda receives the full width and negates it, so a 1080 px wide screen ends at
                // offset -1080.
                composable<MainPageRoute>(
                    exitTransition = { slideOutHorizontally { it * -1 } },
                    popExitTransition = { slideOutHorizontally { it * -1 } }
                ) {
                    MainPageDestination(
                        it,
                        appState,
                        showPromotionsOnMainPage,
                        singleBranch,
                        navController,
                        profileNavigationModel,
                        mainUserState,
                        identityDocModel
                    )
                }
                // Before the profile tab is opened, the profile click stores the "dms_view" key in
                // profileNavigationModel. The key is therefore already in place when the profile
                // destination is composed.
                BranchesScreen(
                    navController = navController,
                    onReceptionInfoClick = { record -> appState.navigateToReceptionRecord(record) },
                    onProfileClick = {
                        profileNavigationModel.rememberDestination("dms_view")
                        appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)
                    },
                    singleBranch = singleBranch,
                    additionalInfo = branchAdditionalInfo,
                    bottomInfo = branchBottomInfo,
                    isSmallTitle = smallTitle,
                    hideTopBar = noBranchTitle
                )
                // Back pops to MainPageRoute when it is on the stack and keeps it, since inclusive
                // is false; otherwise it pops a single entry. Any screens
                // stacked above the main page are dropped in one step.
                WorkersScreen(
                    onBackClick = {
                        if (!navController.popBackStack(MainPageRoute, inclusive = false)) navController.popBackStack()
                    },
                    onRecordClick = { clinicCode, branchCode ->
                        navController.navigateToReceptionRecord(
                            clinicCode,
                            branchCode,
                            navOptions { launchSingleTop = true; popUpTo(MainPageRoute) }
                        )
                    },
                    onReviewClick = { _, workerCode, branchCode, clinicId ->
                        navController.navigateToWorker(
                            workerCode,
                            branchCode,
                            clinicId
                        )
                    }
                )
                // Booking uses the same options as the workers screen. popUpTo(MainPageRoute)
                // without inclusive clears the entries above the main page, and launchSingleTop
                // stops a second record screen being pushed when one is already on top. Back
                // behaves like the workers screen. The lambdas drop their first argument and pass
                // the rest on, reordered as each navigation helper expects.
                ServicesScreen(
                    onRecordClick = { workerCode, branch ->
                        navController.navigateToReceptionRecord(
                            workerCode,
                            branch,
                            navOptions { launchSingleTop = true; popUpTo(MainPageRoute) }
                        )
                    },
                    onDoctorClick = { _, doctorId, clinicId -> navController.navigateToDoctor(clinicId, doctorId) },
                    onAllDoctorsClick = { _, branchId, clinicId -> navController.navigateToWorkers(branchId, clinicId) },
                    onService = { _, clinicId, branchId, serviceCode -> navController.navigateToService(
                        serviceCode,
                        branchId,
                        clinicId
                    ) },
                    onBackClick = {
                        if (!navController.popBackStack(MainPageRoute, inclusive = false)) navController.popBackStack()
                    }
                )
                // The bonus card slot is handed to the client card screen, which decides where the
                // card is drawn for a given user.
                ClientCardScreen(bonusCard)
                EMRScreen()
                // "All receptions" opens the record flow with no preset worker or branch, and the
                // EMR link switches the top-level tab instead of pushing a route.
                ReceptionRecordsScreen(
                    onAllReceptionsClick = { appState.navigateToReceptionRecord() },
                    onEmrClick = { appState.navigateToTopLevelDestination(TopLevelDestination.EMR) },
                )
                // Changing the phone logs out in a fixed order. It stops the authorization checker
                // service, removes stored application data, clears the user model, cancels all
                // notifications, and then starts the phone login activity. Any exception while
                // cancelling notifications is swallowed, so the login screen still opens.
                ProfileScreen(
                    onChangePhoneClick = {
                        val context = activity
                        ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
                        ApplicationDataManager.getInstance(context).remove(context)
                        userModel.clear()
                        try {
                            (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                        } catch (ignored: Exception) {
                        }
                        activity.startNewActivity(PhoneLoginActivity::class.java)
                    },
                    onAddClick = { navController.navigateToAddProfile() })
                TaxCertsScreen()
                // Opening a record from a notification requires a non-null userBarcode and an
                // objectId that parses as an Int. A null barcode throws at the !!, and a value
                // such as "12a" throws in toInt before any navigation happens.
                NotificationsScreen(
                    onReceptionsClick = { appState.navigateToReceptionRecord() },
                    onReceptionClick = { appState.navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS) },
                    onEmrClick = { appState.navigateToTopLevelDestination(TopLevelDestination.EMR) },
                    onDMSClick = { appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE) },
                    onNotificationMessageClick = {
                        navController.navigateToNotificationMessages()
                    },
                    onRecordClick = {
                        appState.navigateToReceptionByDocumentId(
                            activity,
                            it.clinicId,
                            it.objectId.toInt(),
                            it.userBarcode!!,
                            false
                        )
                    },
                    onTaxationClick = { appState.navigateToTopLevelDestination(TopLevelDestination.TAXATION) }
                )
                // restoreState = true asks the controller to bring back any saved state of the
                // problem messages destination rather than starting it fresh.
                FAQScreen { leadId ->
                    navController.navigateToProblemMessages(
                        leadId,
                        navOptions { restoreState = true }
                    )
                }
                // A non-blank string returned on back is treated as the confirmed record date.
                // Blank values such as "" or "  " skip that step. The receptions tab is opened in
                // both cases.
                ReceptionRecordScreen(
                    onBackClick = {
                        if (it.isNotBlank()) {
                            // The callback runs in a launched coroutine, so it may complete after
                            // the tab switch on the next line has been requested.
                            scope.launch { confirmedRecordDateState(it) }
                        }
                        appState.navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
                    },
                    onEditClick = { navController.popBackStack() }
                )
                // Back pops only a single entry. Choosing a record opens the record flow with no
                // preset worker or branch.
                PromotionScreen(
                    onBackClick = { navController.popBackStack() },
                    onChooseRecordClick = { appState.navigateToReceptionRecord() }
                )
                // The new family member is first added through the user model. The value that call
                // returns is passed to the auth dialog, and only then is the add screen popped.
                AddFamilyProfile { familyMember ->
                    selectUserModel.showUserAuthDialog(userModel.addFamilyMember(familyMember))
                    navController.popBackStack()
                }
                // Takes no arguments. The identityDocModel field is passed only to the main page
                // destination.
                IdentityDocumentScreen()
            }
        }
    }

}
