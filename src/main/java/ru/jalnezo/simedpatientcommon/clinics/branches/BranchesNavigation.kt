/*
 * Wires the branch screens into a Compose navigation graph: a start screen, the card of one branch
 * and a map, each reached by a serializable route. BranchesScreen registers the three
 * destinations. The navigateTo helpers push routes that carry the branch id, and every button of a
 * branch page becomes a navigate call on the same NavHostController. When singleBranch is given,
 * the start screen shows that branch's card as a full page instead of the list. The title above it
 * is read from the default clinic in ClinicRepository.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.navigateToReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.promotion.navigateToPromotionView
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToServices
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.NextReceptions
import ru.jalnezo.simedpatientcommon.taxCerts.animatedTransitionComposable

/** Opens the full-screen map centred on the branch. */
fun NavController.navigateToMap(branchId: Int, navOptions: NavOptions? = null) {
    // The id travels inside the route object and is read back with toRoute in the map destination.
    navigate(BranchMapRoute(branchId), navOptions)
}

/** Opens the card of one branch. */
fun NavController.navigateToBranch(branchId: Int, navOptions: NavOptions? = null) {
    // Pushes the card destination, whose content reads the id back from the BranchRoute on its
    // back stack entry.
    navigate(BranchRoute(branchId), navOptions)
}

/**
 * Clinic name above the branch screens, with the patient's next visits under it. Hidden when the
 * host shows its own top bar.
 */
@Composable
private fun BranchesTitle(isSmallTitle: Boolean, onReceptionInfoClick: (ReceptionRecord) -> Unit) {
    val context = LocalContext.current
    // collectAsState redraws the title whenever the repository's default clinic changes.
    val clinic by ClinicRepository.getInstance(context).defaultClinic.collectAsState()
    Column(modifier = Modifier
        .fillMaxWidth()
        .background(Color.White)) {
        // While the clinic or its name is null, the name line is skipped and only the next visits
        // are shown.
        clinic?.name?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                fontSize = if (isSmallTitle) 18.sp else 24.sp,
                fontWeight = FontWeight.Bold
            )
        }
        NextReceptions(onShowReceptionRecord = onReceptionInfoClick)
    }
}

/**
 * Branch screens: the list (or, with [singleBranch], the card of that one branch) on
 * [BranchesRoute], a branch card on [BranchRoute] and the map on [BranchMapRoute].
 * [additionalInfo] and [bottomInfo] are the app's own blocks above and below the branch map.
 */
fun NavGraphBuilder.BranchesScreen(
    navController: NavHostController,
    onReceptionInfoClick: (ReceptionRecord) -> Unit,
    onProfileClick: () -> Unit,
    singleBranch: Int?,
    additionalInfo: @Composable () -> Unit,
    bottomInfo: @Composable () -> Unit,
    isSmallTitle: Boolean,
    hideTopBar: Boolean,
) {
    // This is the start screen. Its content depends on singleBranch, which is fixed when the graph
    // is built, not on anything in the back stack.
    composable<BranchesRoute> {
        Column(modifier = Modifier.fillMaxSize()) {
            if (!hideTopBar) {
                BranchesTitle(isSmallTitle, onReceptionInfoClick)
            }
            // With a single branch the list is never shown. That branch opens as a full page with
            // promotions, and every page action is routed to the same navigation calls as a card
            // opened from the list.
            if (singleBranch != null) {
                BranchPage(
                    branchId = singleBranch,
                    hasPromotions = true,
                    isFullPage = true,
                    topContent = additionalInfo,
                    bottomContent = bottomInfo,
                    onShowPromotion = { navController.navigateToPromotionView() },
                    navigateToRecord = { branchId -> navController.navigateToReceptionRecord(branchId) },
                    navigateToServicePage = { branchId -> navController.navigateToServices(branchId) },
                    navigateToWorkersPage = { branchId -> navController.navigateToWorkers(branchId) },
                    navigateToMapPage = { branchId -> navController.navigateToMap(branchId) },
                    navigateToEditDMS = onProfileClick,
                    navigateBack = { navController.popBackStack() }
                )
            } else {
                // From the list, a record starts with branch id 0, while a branch card passes its
                // own id to navigateToReceptionRecord.
                BranchesPage(
                    onShowPromotion = { navController.navigateToPromotionView() },
                    navigateToEditDMS = onProfileClick,
                    navigateToBranch = { branch -> navController.navigateToBranch(branch.branchId) },
                    navigateToRecord = { navController.navigateToReceptionRecord(0) }
                )
            }
        }
    }

    // A card opened from the list takes the same callbacks as the single-branch page, but with
    // hasPromotions and isFullPage both false.
    animatedTransitionComposable<BranchRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<BranchRoute>()
        BranchPage(
            branchId = route.branchId,
            hasPromotions = false,
            isFullPage = false,
            topContent = additionalInfo,
            bottomContent = bottomInfo,
            onShowPromotion = { navController.navigateToPromotionView() },
            navigateToRecord = { branchId -> navController.navigateToReceptionRecord(branchId) },
            navigateToServicePage = { branchId -> navController.navigateToServices(branchId) },
            navigateToWorkersPage = { branchId -> navController.navigateToWorkers(branchId) },
            navigateToMapPage = { branchId -> navController.navigateToMap(branchId) },
            navigateToEditDMS = onProfileClick,
            navigateBack = { navController.popBackStack() }
        )
    }

    // The map destination receives only the branch id from its route.
    animatedTransitionComposable<BranchMapRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<BranchMapRoute>()
        YandexMapPage(route.branchId)
    }
}
