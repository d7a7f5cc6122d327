/*
 * Connects the main page's callbacks to the app's navigation. Tab-level moves go through appState,
 * while the map, doctor, service, worker and promotion screens are pushed onto navController. The
 * DMS and identity-document entry points first store a profile sub-destination name in
 * profileNavigationModel and only then switch to the profile tab.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToMap
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorker
import ru.jalnezo.simedpatientcommon.clinics.promotion.navigateToPromotionView
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToDoctor
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToService
import ru.jalnezo.simedpatientcommon.core.AppState
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.mainScreen.MainPage
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination

@Composable
internal fun AnimatedContentScope.MainPageDestination(
    backStackEntry: NavBackStackEntry,
    appState: AppState,
    showPromotionsOnMainPage: Boolean,
    singleBranch: Int?,
    navController: NavHostController,
    profileNavigationModel: ProfileNavigationModel,
    mainUser: State<UserDataModel?>,
    identityDocModel: IdentityDocumentViewModel,
) {
    // The page calls navigateToService with the doctor id first, but the lambda passes the service
    // id first to navController.navigateToService. The worker call uses named arguments, so its
    // order cannot be mixed up.
    MainPage(
        navigateTo = { dest: TopLevelDestination -> appState.navigateToTopLevelDestination(dest) },
        navigateToRecord = { appState.navigateToReceptionRecord() },
        navigateToMap = { branchId -> navController.navigateToMap(branchId) },
        navigateToDoctorServices = { doc -> navController.navigateToDoctor(doc.id) },
        navigateToService = { docId, serviceId -> navController.navigateToService(serviceId, docId) },
        navigateToWorker = { workerId, doctorId -> navController.navigateToWorker(workerId = workerId, doctorId = doctorId) },
        navigateToEditDMS = {
            profileNavigationModel.rememberDestination("dms_view")
            appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)
        },
        navigateToEditIdentityDoc = {
            mainUser.value?.let {
                // The let block means a tap does nothing while mainUser is null. Otherwise the
                // identity document model is given that user's PatientId before any navigation
                // happens.
                identityDocModel.setCurrentUser(it.PatientId)
                profileNavigationModel.rememberDestination("identity_document")
                // The tab switch runs last, after the current user is set and the sub-destination
                // is remembered.
                appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)
            }
        },
        showPromotions = showPromotionsOnMainPage,
        onShowPromotion = {
            navController.navigateToPromotionView()
        },
        branchId = singleBranch,
    )
}
