/*
 * Shows a map with a pin for each branch of the default clinic, centres it on the branch whose id
 * is passed in, and opens a bottom sheet with details of the tapped or preselected branch. All
 * state lives in remembered holders. The map view is stored the first time the AndroidView
 * updates, and effects keyed on it then add the user location layer once location permission is
 * granted, and rebuild the pins whenever the clinic changes. Choosing a branch expands the sheet,
 * and hiding the sheet clears the choice. A floating button kept just above the sheet moves the
 * camera to the user, and a camera listener swaps the button's icon as the camera moves.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.runtime.image.ImageProvider
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.yandexMap.YandexIntentBuilder
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

@Composable
fun YandexMapPage(mBranchId: Int) {
    // The cast throws unless the composition's context is a ComponentActivity; the launcher and
    // runOnUiThread below both rely on that activity.
    val ctx = LocalContext.current as ComponentActivity
    val mapInitialized = remember { mutableStateOf(false) }
    // Stays null until the AndroidView update block first runs; both LaunchedEffects below are
    // keyed on it, so they run again once it is set.
    val mapView = remember { mutableStateOf(null as MapView?) }
    val clinic by ClinicRepository.getInstance(ctx).defaultClinic.collectAsState()
    // True only from a tap on the location button until the end of the camera move that tap
    // starts; the camera listener reads it to pick the icon.
    val followUserLocation = remember { mutableStateOf(false) }
    // Holds a drawable resource id that starts as the disabled icon; only the camera listener
    // changes it afterwards.
    val userLocationIcon = remember { mutableIntStateOf(R.drawable.ic_location_disabled_black_24dp) }
    val selectedPoint = remember { mutableStateOf(null as Point?) }
    val selectedBranch = remember { mutableStateOf(null as BranchDataModel?) }
    val userLocationLayer = remember { mutableStateOf(null as UserLocationLayer?) }
    // A plain list, not Compose state, so changing it causes no recomposition; it keeps the pins
    // of the last rebuild so they can be removed before new ones are added.
    val placemarks = remember { ArrayList<PlacemarkMapObject>() }
    // Keeps each pin's tap listener alongside its pin, and is cleared together with placemarks on
    // every rebuild.
    val listeners = remember { ArrayList<MapObjectTapListener>() }
    // Remembered once, so this same instance is the one added to the map. While a move is in
    // progress and the user is not being followed (for example a drag), it drops the layer's
    // anchor and shows the searching icon. When a move finishes while following, it shows the
    // my-location icon and clears the flag. So after a button tap, the in-progress callbacks
    // change nothing, and only the final one updates the icon.
    val cameraListener = remember {
        CameraListener { _, pos, _, finished ->
            if (!finished) {
                if (!followUserLocation.value) {
                    userLocationLayer.value?.resetAnchor()
                    userLocationIcon.value = R.drawable.ic_location_searching_black_24dp
                }
            } else {
                if (followUserLocation.value) {
                    userLocationIcon.value = R.drawable.ic_my_location_black_24dp
                    followUserLocation.value = false
                }
            }
        }
    }

    // Only ever set to true on this page; if the user denies permission, it stays false and the
    // location button asks again.
    val permissionsGranted = remember {
        mutableStateOf(false)
    }
    // Counts as granted only when every requested permission came back granted, or when the result
    // map is empty; a partial grant leaves the flag false.
    val permissionsRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult = {
            if (it.isEmpty() || it.values.all { granted -> granted }) {
                permissionsGranted.value = true
            }
        }
    )
    // Asks only when neither fine nor coarse location is granted; if either is already granted, it
    // marks permission as granted without launching the request.
    val checkPermissions = {
        if (ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionsRequest.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            permissionsGranted.value = true
        }
    }

    // Keyed on Unit, so it runs once each time the page enters composition: it starts MapKit and
    // then checks permission.
    DisposableEffect(Unit) {
        MapKitFactory.getInstance().apply {
            onStart()
        }
        checkPermissions()
        onDispose {}
    }

    // Keyed on both values, so the layer is created by whichever event completes the pair: the
    // permission arriving or the map view being set. The null check creates the layer only once,
    // and the camera listener is added in the same step, so it is registered only once too. If
    // creation throws, the layer stays null and the next change of either key tries again.
    LaunchedEffect(permissionsGranted.value, mapView.value) {
        if (permissionsGranted.value) {
            if (userLocationLayer.value == null && mapView.value != null) {
                try {
                    val layer = MapKitFactory.getInstance()
                        .createUserLocationLayer(mapView.value!!.mapWindow)
                    layer.isVisible = true
                    layer.isHeadingEnabled = true
                    userLocationLayer.value = layer
                    mapView.value!!.map.addCameraListener(cameraListener)
                } catch (e: Exception) {
                }
            }
        }
    }
    // загружаем маркеры точек
    LaunchedEffect(clinic, mapView.value) {
        if (mapView.value != null) {
            // The run started before the map view was set can already see it, and the one keyed on
            // it follows: the pins of an earlier run go first, so they are not placed twice.
            placemarks.forEach { mapView.value!!.map.mapObjects.remove(it) }
            placemarks.clear()
            listeners.clear()
            clinic?.branches?.forEach { branch ->
                if (branch.latitude != 0.0 || branch.longitude != 0.0) {
                    val point = Point(branch.latitude, branch.longitude)
                    // Stores the point passed to the listener, not the branch coordinates, and
                    // returns true so the tap counts as handled.
                    val listener = MapObjectTapListener { _, tappedPoint ->
                        selectedPoint.value = tappedPoint
                        selectedBranch.value = branch
                        true
                    }
                    // Scale 0.5 draws the pin drawable at half its size.
                    placemarks.add(
                        mapView.value!!.map.mapObjects.addPlacemark(
                            point, ImageProvider.fromResource(ctx, R.drawable.pin_for_map),
                            IconStyle().setScale(0.5f)
                        ).apply { this.addTapListener(listener) })
                    listeners.add(listener)
                    // Jumps without animation to zoom 15 on the requested branch and selects it,
                    // which opens the sheet; if no branch id matches, the camera stays where it
                    // was.
                    if (branch.branchId == mBranchId) {
                        mapView.value!!.map.move(CameraPosition(point, 15.0f, 0f, 0f))
                        selectedBranch.value = branch
                        selectedPoint.value = point
                    }
                }
            }
        }
    }

    // The sheet starts hidden with no peek height; skipHiddenState = false is what allows the
    // Hidden value. Hiding the sheet clears the selection, and every change is allowed.
    val sheetState = rememberStandardBottomSheetState(
        initialValue = SheetValue.Hidden,
        confirmValueChange = {
            if (it == SheetValue.Hidden) {
                selectedBranch.value = null
                selectedPoint.value = null
            }
            true
        },
        skipHiddenState = false
    )
    val scaffoldState = rememberBottomSheetScaffoldState(bottomSheetState = sheetState)

    // Runs again whenever the selected branch changes, so tapping another pin while the sheet is
    // open keeps it expanded with the new details.
    LaunchedEffect(selectedBranch.value) {
        if (selectedBranch.value != null) {
            sheetState.expand()
        }
    }
    BottomSheetScaffold(
        scaffoldState = scaffoldState,
        sheetPeekHeight = 0.dp,
        sheetContainerColor = Color.White,
        sheetContent = {
            selectedBranch.value?.let { branch ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(
                            start = 20.dp,
                            end = 20.dp,
                            bottom = 20.dp
                        )
                ) {
                    Text(
                        text = branch.name,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = formatField(branch.address)
                    )
                    Column(
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(text = "Часы работы:", fontWeight = FontWeight.Bold)
                        Text(
                            text = formatField(branch.working_period)
                        )
                    }

                    Row(
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Uses the stored selected point. For a tapped pin that is the point the
                        // tap listener received; for the preselected branch it is the branch
                        // coordinates. Nothing happens while it is null.
                        PrimaryButtonSmall(
                            text = "Маршрут",
                            onClick = {
                                selectedPoint.value?.let { point ->
                                    ctx.runOnUiThread {
                                        // If no installed app can handle the route intent, a toast
                                        // is shown instead of the page crashing.
                                        try {
                                            ctx.startActivity(
                                                YandexIntentBuilder(
                                                    point
                                                ).intentRoute
                                            )
                                        } catch (e: ActivityNotFoundException) {
                                            val toast = Toast.makeText(
                                                ctx,
                                                "Приложение \"Яндекс.Карты\" не установлено",
                                                Toast.LENGTH_LONG
                                            )
                                            toast.show()
                                        }
                                    }

                                }
                            }
                        )
                        // Same flow as the route button, but with the point intent.
                        PrimaryButtonSmall(
                            text = "Открыть в Яндекс Картах",
                            onClick = {
                                selectedPoint.value?.let { point ->
                                    ctx.runOnUiThread {
                                        try {
                                            ctx.startActivity(
                                                YandexIntentBuilder(
                                                    point
                                                ).intentPoint
                                            )
                                        } catch (e: ActivityNotFoundException) {
                                            val toast = Toast.makeText(
                                                ctx,
                                                "Приложение \"Яндекс.Карты\" не установлено",
                                                Toast.LENGTH_LONG
                                            )
                                            toast.show()
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        var fabHeight by remember {
            mutableIntStateOf(0)
        }
        Box(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The update block can run many times, so mapInitialized makes sure the view is
            // started and stored only once. It also asks parent views not to intercept its touch
            // events. onRelease stops the view when it leaves composition.
            AndroidView({ MapView(it) }, Modifier.fillMaxSize(), update = {
                if (!mapInitialized.value) {
                    it.onStart()
                    it.requestDisallowInterceptTouchEvent(true)
                    mapView.value = it
                    mapInitialized.value = true
                }
            }, onRelease = {
                it.onStop()
            })

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged {
                        fabHeight = it.height
                    }
                    .offset {
                        // Places the row just above the sheet's current top edge, so it rises as
                        // the sheet expands. For example, with the sheet top at 1800 px and a row
                        // height of 200 px, the row sits at y 1600.
                        IntOffset(
                            x = 0,
                            y = sheetState.requireOffset().roundToInt() - fabHeight
                        )
                    }
                    .padding(24.dp)
            ) {
                FloatingActionButton(
                    modifier = Modifier
                        .align(Alignment.CenterEnd),
                    onClick = {
                        if (permissionsGranted.value) {
                            userLocationLayer.value?.cameraPosition()?.target?.let { target ->
                                mapView.value?.map?.move(
                                    CameraPosition(target, 16f, 0f, 0f),
                                    Animation(
                                        Animation.Type.SMOOTH,
                                        1f
                                    ),
                                    null
                                )
                                followUserLocation.value = true
                            }
                        } else {
                            checkPermissions()
                        }
                    },
                    containerColor = Color.White,
                    contentColor = Color.Black
                ) {
                    Icon(
                        painter = painterResource(id = userLocationIcon.value),
                        contentDescription = null
                    )
                }
            }
        }
    }
}
