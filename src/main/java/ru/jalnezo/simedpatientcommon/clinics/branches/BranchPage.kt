/*
 * Renders the detail screen of one clinic branch, found by branchId in ClinicRepository's default
 * clinic, with contacts, a static map preview and links to booking, doctors, services and the full
 * map. Activity-scoped view models and repository flows are collected as Compose state, so changes
 * to the clinic, main user or banner flag recompose the page. isFullPage switches between a
 * standalone layout with promotions, the DMS banner and a bottom spacer, and an embedded one that
 * ends with a divider and a back button. MapKit runs only while the page is composed.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.InputListener
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.clinics.service.GoBackButton
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

/**
 * Shows a bold title with its content stacked below it, used for the branch's contact and info
 * blocks.
 */
@Composable
private fun InfoItem(title: String, content: @Composable () -> Unit) {
    Column {
        Text(text = title, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
fun BranchPage(
    branchId: Int = 0,
    hasPromotions: Boolean,
    isFullPage: Boolean,
    topContent: @Composable (() -> Unit)?,
    bottomContent: @Composable (() -> Unit)?,
    onShowPromotion: () -> Unit,
    navigateToRecord: (Int) -> Unit,
    navigateToServicePage: (Int) -> Unit,
    navigateToWorkersPage: (Int) -> Unit,
    navigateToMapPage: (Int) -> Unit,
    navigateToEditDMS: () -> Unit,
    navigateBack: () -> Unit
) {
    // The cast needs the composition to be hosted by a ComponentActivity, and any other context
    // throws ClassCastException. The activity is also the view model owner below.
    val context = LocalContext.current as ComponentActivity

    // Passing the activity as owner scopes these view models to the activity, not to this screen.
    // Booking state and the selected user are therefore shared with the screens this page
    // navigates to.
    val userModel = viewModel<UserDataViewModel>(context)
    val receptionRecordModel = viewModel<ReceptionRecordViewModel>(context)
    val selectUserModel = viewModel<SelectUserViewModel>(context)
    val promotionModel: PromotionViewModel = viewModel(context)
    val dmsBannerModel = viewModel<BannersViewModel>(context)

    val clinicData by ClinicRepository.getInstance(context).defaultClinic.collectAsState()
    val isClinicLoading by ClinicRepository.getInstance(context).isLoading.collectAsState()


    val mainUser by userModel.mainUser.collectAsState()
    val isShowDMSBanner by dmsBannerModel.showDMSBanner.collectAsState()

    val useMainScreen = remember { DataPathDefault.useMainScreen(context) }

    // Recomputed only when clinicData changes. It is null when there is no clinic, no branches
    // list, or no branch with a matching id, and the page then shows the "Нет данных" placeholder.
    val branch = remember(clinicData) { clinicData?.branches?.find { it.branchId == branchId } }

    // Kept across recompositions so the map always holds the same listener object. A tap anywhere
    // on the map opens the full map page for this branch, and long taps are ignored.
    val mapInputListener = remember {
        object : InputListener {
            override fun onMapTap(map: Map, point: Point) {
                navigateToMapPage(branchId)
            }

            override fun onMapLongTap(map: Map, point: Point) {}
        }
    }
    // Kept outside the AndroidView so that later recompositions, which run update again, do not
    // move the camera or add another placemark.
    var isMapInitialized by remember { mutableStateOf(false) } // Флаг на первоначальную инициализацию


    // The banner visibility is refreshed only on the full page. The effect restarts whenever
    // mainUser changes and does nothing while it is null.
    if (isFullPage) {
        LaunchedEffect(mainUser) {
            mainUser?.let { dmsBannerModel.updateBannerVisibility(it) }
        }
    }

    // Keyed on Unit, so MapKit starts once when the page enters composition and stops once when it
    // leaves, however often it recomposes.
    DisposableEffect(Unit) {
        // MapKit запущен, пока страница на экране
        MapKitFactory.getInstance().onStart()

        onDispose {
            MapKitFactory.getInstance().onStop()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Promotions and the DMS banner appear only on the full page, and only when the app is
            // not set to use the main screen, which holds its own copies.
            if(hasPromotions && isFullPage && !useMainScreen) {
                PromotionsList {
                    onShowPromotion()
                }
            }



            // AnimatedVisibility animates the banner in and out when the flag changes instead of
            // removing it at once.
            AnimatedVisibility(visible = isShowDMSBanner && isFullPage && !useMainScreen) {
                Column(
                    modifier = Modifier.padding(
                        start = 10.dp, top = 20.dp, end = 10.dp
                    )
                ) {
                    DMSBanner(
                        onNavigateToEditDMS = {
                            mainUser?.let {
                                userModel.setCurrentUser(it.PatientId)
                                navigateToEditDMS()
                            }
                        },
                        onClose = { bannerType ->
                            dmsBannerModel.hideBanner(BannerType.DMS, bannerType)
                        },
                    )
                }
            }

            // Order matters here. The selected promotion is cleared first so the booking does not
            // carry a promotion, the user picker is shown, and only after a user is chosen is the
            // booking state reset and prefilled with this branch before navigating.
            DoRecordButton {
                promotionModel.setSelectedPromotion(null)
                selectUserModel.showSelectUser {
                    receptionRecordModel.init()
                    val p = ReceptionRecordViewModel.PredefinedValues()
                    p.branchId = branchId
                    receptionRecordModel.setPredefinedValues(p)
                    navigateToRecord(branchId)
                }
            }

            val colorLine = colorResource(R.color.colorLine)
            // A hairline divider is the thinnest line the device can draw.
            HorizontalDivider(Modifier, Dp.Hairline, colorLine)

            if (branch != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    Text(
                        text = branch.name,
                        modifier = Modifier.padding(top = 5.dp),
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Both buttons have the same weight, so they split the width left after the
                    // 30dp spacer evenly. In a 300dp row each gets 135dp.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        PrimaryButtonSmall(
                            text = "Врачи",
                            modifier = Modifier.weight(0.3f),
                            onClick = { navigateToWorkersPage(branchId) })
                        Spacer(Modifier.width(30.dp))
                        PrimaryButtonSmall(
                            text = "Услуги",
                            modifier = Modifier.weight(0.3f),
                            onClick = { navigateToServicePage(branchId) })
                    }
                    Row {
                        Text(text = "Адрес:", fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(text = formatField(branch.address))
                    }
                    InfoItem(title = "Телефоны:") {
                        LinkifyText(formatField(branch.phone), maxLines = 5)
                    }
                    InfoItem(title = "Email:") {
                        LinkifyText(formatField(branch.email), maxLines = 5)
                    }
                    InfoItem(title = "Часы работы:") {
                        Text(text = formatField(branch.working_period))
                    }
                    InfoItem(title = "О клинике:") {
                        Text(text = formatField(branch.description))
                    }

                    // Optional caller slots go just above and just below the map, and only when
                    // the branch exists.
                    topContent?.invoke()

                    // The MapView is created once by the factory and started there, and onRelease
                    // stops it when the view leaves composition. Every gesture is disabled, so the
                    // preview stays fixed and a tap only triggers the navigation listener.
                    AndroidView(
                        factory = { context ->
                            val mapView = MapView(context).apply {
                                onStart()
                                map.apply {
                                    isScrollGesturesEnabled = false // Отключаем жесты панорамирования
                                    isZoomGesturesEnabled = false  // Отключаем жесты зума
                                    isRotateGesturesEnabled = false // Отключаем вращение
                                    isTiltGesturesEnabled = false   // Отключаем наклон
                                    addInputListener(mapInputListener)
                                }
                            }
                            mapView
                        },
                        modifier = Modifier.height(200.dp),
                        onRelease = { it.onStop() },
                        update = { mapView ->
                            if (!isMapInitialized) {
                                isMapInitialized = true
                                // A coordinate of 0.0 counts as missing, and the camera is placed
                                // only when both are non-zero. For example, latitude 55.75 with
                                // longitude 0.0 leaves the map at its default camera with no pin.
                                if (branch.latitude != 0.0 && branch.longitude != 0.0) {
                                    val point = Point(branch.latitude, branch.longitude)
                                    val defaultZoom = 15f
                                    // Camera at zoom 15, with azimuth and tilt both 0, so north is
                                    // up and the view looks straight down.
                                    mapView.map.move(
                                        CameraPosition(
                                            point,
                                            defaultZoom,
                                            0f,
                                            0f
                                        )
                                    )
                                    // Adds a single pin at the branch point, scaled to 45% of the
                                    // drawable's size.
                                    mapView.map.mapObjects.addPlacemark(
                                        point,
                                        ImageProvider.fromResource(context, R.drawable.pin_for_map),
                                        IconStyle().apply { scale = 0.45f }
                                    )
                                }

                            }
                        }
                    )
                    bottomContent?.invoke()
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.fillMaxSize()
                ) {
                    Text(text = "Нет данных")
                }
            }

            // Bottom spacing belongs only to the full layout. The embedded layout instead ends
            // with the divider and back button after the white block.
            if (isFullPage) {
                Spacer(modifier = Modifier.height(10.dp))
            }
        }

        if (!isFullPage) {
            HorizontalDivider()

            GoBackButton(navigateBack)
        }

    }
}
