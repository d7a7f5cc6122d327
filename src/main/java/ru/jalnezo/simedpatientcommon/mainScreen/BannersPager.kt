/*
 * Shows the main screen's dismissible banners in a horizontal pager that can collapse. The main
 * user and three visibility flags come from view models owned by the activity. A change of user
 * asks the banner model to recompute the flags, and a change of any flag rebuilds the list of
 * banner composables. Closing a banner first scrolls the pager, or collapses the whole strip if it
 * is the only banner, and only then asks the model to hide it. That hide triggers a rebuild, and
 * targetPage carries the closed page index across it so the pager keeps showing the neighbouring
 * banner.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.internal.toImmutableList
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.mainScreen.banners.IdentityDocumentBanner
import ru.jalnezo.simedpatientcommon.mainScreen.banners.TaxationBanner
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

@Composable
fun BannersPager(
    navigateToEditDMS: ()-> Unit,
    navigateToEditIdentityDoc: ()-> Unit,
    navigateToTaxationRequest: ()-> Unit,
    modifier: Modifier = Modifier
) {
    val activity = LocalContext.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    // Because the activity is passed as the owner, these view model instances are shared with
    // other composables of the same activity.
    val userModel = viewModel<UserDataViewModel>(activity)
    val model = viewModel<BannersViewModel>(activity)

    val mainUser by userModel.mainUser.collectAsState()
    val showDMSBanner by model.showDMSBanner.collectAsState()
    val showIDBanner by model.showIDBanner.collectAsState()
    val showTaxBanner by model.showTaxBanner.collectAsState()

    // Holds one lambda per visible banner; each lambda receives its own page index.
    var banners: List<@Composable (Int)-> Unit> by remember {mutableStateOf(emptyList()) }
    // The page count lambda reads the banners state, so the pager's size follows every rebuild.
    val pagerState = rememberPagerState(
        pageCount = { banners.size },
    )
    // Page to return to once the banner list has been rebuilt
    var targetPage by remember { mutableStateOf<Int?>(null) }
    // This is only the initial value; afterwards the rebuild effect sets it true and the
    // last-banner close sets it false.
    var isVisible by remember { mutableStateOf(showDMSBanner || showIDBanner || showTaxBanner) }

    // Keyed on mainUser, so visibility is recomputed whenever the user changes; a null user is
    // skipped.
    DisposableEffect(mainUser) {
        mainUser?.also {
            model.updateBannerVisibility(it)
        }
        onDispose {  }
    }

    // Receives the closed page, its banner type and the banner's own flag, which is forwarded as
    // global.
    val scrollOnClose = { page: Int, type: BannerType, global: Boolean ->
        if (banners.size > 1) {
            coroutineScope.launch {
                // With three banners, closing page 1 stores target 1 and scrolls to page 2; after
                // the rebuild that banner sits at index 1, so restoring page 1 keeps it in view.
                // Closing the last page stores no target and wraps to (2+1)%3 = 0, whose index is
                // unchanged by the removal.
                if(page < banners.size - 1){
                    targetPage = page
                }
                // animateScrollToPage suspends until the scroll ends, so the banner is hidden only
                // after it has left the screen.
                pagerState.animateScrollToPage((page + 1) % banners.size)
                model.hideBanner(type, global)
            }
        } else {
            isVisible = false
            coroutineScope.launch {
                // Waits as long as the 500 ms shrink animation, so the list is not emptied while
                // the strip is still collapsing.
                delay(500)
                model.hideBanner(type, global)
            }
        }
    }
    // The order of the checks below, taxation then DMS then identity document, fixes each banner's
    // page index.
    LaunchedEffect(showDMSBanner, showIDBanner, showTaxBanner) {
        banners = buildList<@Composable (Int)-> Unit> {
            if(showTaxBanner) {
                add { page ->
                    TaxationBanner(
                        onNavigateToTaxationRequest = {
                            mainUser?.also { userModel.setActiveUser(it.PatientId) }
                            navigateToTaxationRequest()
                        },
                        onClose = remember(page, scrollOnClose) { {
                            scrollOnClose(page, BannerType.Taxation, it)
                        } }
                    )
                }
            }
            if(showDMSBanner) {
                add { page ->
                    DMSBanner(
                        onNavigateToEditDMS = {
                            mainUser?.also { userModel.setActiveUser(it.PatientId) }
                            navigateToEditDMS()
                        },
                        onClose = remember(page, scrollOnClose) { {
                            scrollOnClose(page, BannerType.DMS, it)
                        } }
                    )
                }
            }
            if (showIDBanner) {
                add { page ->
                    IdentityDocumentBanner(
                        onNavigateToEditIdentityDoc = {
                            mainUser?.also { userModel.setActiveUser(it.PatientId) }
                            navigateToEditIdentityDoc()
                        },
                        onClose = remember(page, scrollOnClose) { {
                            scrollOnClose(page, BannerType.IdentityDoc, it)
                        } },
                        compact = true
                    )
                }
            }
        }.toImmutableList()

        // Visibility is never set false here; an empty list leaves it unchanged, and collapsing is
        // driven by scrollOnClose.
        if(banners.isNotEmpty()) {
            isVisible = true
        }

        // Runs after the new list is in place, so the stored index refers to the rebuilt pages.
        targetPage?.also {
            pagerState.scrollToPage(it)
            targetPage = null
        }
    }

    AnimatedVisibility(
        visible = isVisible,
        enter = expandVertically(animationSpec = tween(500)),
        exit = shrinkVertically(animationSpec = tween(500))
    ) {
        Box(
            modifier = modifier
        ) {
            HorizontalPager(
                state = pagerState,
                contentPadding = PaddingValues(horizontal = 15.dp),
                pageSpacing = 15.dp
            ) { index -> banners[index].invoke(index) }
            // The indicator is drawn only when there is more than one page to switch between.
            if(banners.size > 1) {
                PagerIndication(
                    pagerState,
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .align(Alignment.BottomCenter),
                    colorResource(R.color.colorMainPageClientCardPagerBackground),
                    ColorUtils.lightenColor(colorResource(R.color.colorPrimary), .3f)
                )
            }
        }
    }
}
