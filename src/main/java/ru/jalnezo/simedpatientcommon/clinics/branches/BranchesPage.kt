/*
 * Builds a vertically scrolling page with an optional promotions list, a DMS banner, a record
 * button and the branches of the first loaded clinic. The view models are scoped to the hosting
 * activity, so their state is shared with other screens in that activity. The clinic list and
 * loading flag come from the ClinicRepository instance. Every navigation step is handed back to
 * the caller's lambdas.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

@Composable
fun BranchesPage(needShowPromotion: Boolean = true,
                 onShowPromotion: () -> Unit,
                 navigateToEditDMS: () -> Unit,
                 navigateToBranch: (BranchDataModel) -> Unit,
                 navigateToRecord: () -> Unit){

    // The cast requires the composition to be hosted by a ComponentActivity, and using it as the
    // owner makes each view model below shared rather than scoped to this page.
    val activity = (LocalContext.current as ComponentActivity)
    val userdataModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = activity)
    val promotionViewModel = viewModel<PromotionViewModel>(viewModelStoreOwner = activity)
    val bannersViewModel = viewModel<BannersViewModel>(viewModelStoreOwner = activity)
    val context = activity as Context
    // Both flows come from the same repository instance, and collectAsState recomposes the page
    // whenever the clinics or the loading flag change.
    val clinics = ClinicRepository.getInstance(context).clinics.collectAsState()
    val isLoading = ClinicRepository.getInstance(context).isLoading.collectAsState()
    val mainUser = userdataModel.mainUser.collectAsState()
    val needShowDmsBanner = bannersViewModel.showDMSBanner.collectAsState()
    // Because remember caches this setting for the life of the composition, a later change is only
    // seen when the page is composed anew.
    val useMainMenu = remember{ DataPathDefault.useMainScreen(context) }

    // The DMS banner is only handled here when the main screen is not in use
    if (!useMainMenu)
    // The effect is keyed on the main user, so it reruns whenever a different user object appears;
    // while the value is null it does nothing.
    LaunchedEffect(mainUser.value){
        mainUser.value?.let{bannersViewModel.updateBannerVisibility(it) }
    }

    Column(modifier = Modifier
        .background(Color.White)
        .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally){

        if (needShowPromotion) {
            Spacer(modifier = Modifier.height(10.dp))
            PromotionsList {
                onShowPromotion()
            }
        }

        // The banner needs both conditions: the view model's flag and the main screen being off.
        AnimatedVisibility(visible = needShowDmsBanner.value&&!useMainMenu) {
            Column(modifier = Modifier.padding(start = 10.dp, top = 20.dp, end = 10.dp, bottom = 0.dp),
                horizontalAlignment = Alignment.Start){
                DMSBanner(onNavigateToEditDMS = {
                    mainUser.value?.let {
                        // The current user is set to the main patient before navigation is
                        // requested.
                        userdataModel.setCurrentUser(it.PatientId)
                        navigateToEditDMS()
                    }
                },
                    onClose = {bannersViewModel.hideBanner(BannerType.DMS, it)})
            }
        }

        DoRecordButton(onDoRecord = {
            promotionViewModel.selectedPromotion = null
            selectUserModel.showSelectUser {
                navigateToRecord()
            }
        })


        // While loading, the indicator replaces only the branch list, and the promotions, banner
        // and button above it stay visible.
        if (isLoading.value) {
            FullScreenLoadingIndicator()
        } else {
            // Only the first clinic's branches are shown, and an empty clinic list or null
            // branches renders nothing. Each branch gets a divider above it, so three branches
            // draw three dividers.
            clinics.value.firstOrNull()?.branches?.forEach{
                HorizontalDivider(thickness = Dp.Hairline, color = colorResource(id = R.color.colorLine))
                BranchListItem(it, navigateToBranch)
            }
        }
    }

}
