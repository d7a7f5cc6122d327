/*
 * Renders a card that lists a clinic's branches: a map image, a horizontal pager of branch names
 * and addresses, a call button and a page indicator. BranchPager reads the default clinic from
 * ClinicRepository's state. Whenever the current page or the clinic changes, it loads the map
 * bitmap for the branch on that page, trying the repository's cache first and calling
 * getBranchMapImage only when the cache has nothing. Dragging across the map animates the same
 * pagerState that the info pager scrolls, so both gestures move one shared page. When singleBranch
 * is set, the pager has one page that shows the branch with that id.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect
import ru.jalnezo.simedpatientcommon.utils.IntentUtils
import androidx.compose.ui.res.painterResource

/**
 * Shows a branch's name and address centred; a null name or address is drawn as empty text.
 */
@Composable
fun BranchInfo(
    data: BranchDataModel,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(text = data.name ?: "", fontSize = 18.sp, textAlign = TextAlign.Center)
        // Setting both minLines and maxLines to 2 gives the address the same height on every page,
        // so switching pages does not change the card's height. Longer addresses are cut off with
        // an ellipsis.
        Text(
            text = data.address ?: "",
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            minLines = 2,
        )
    }
}

/**
 * navigateToMap receives the branchId of the branch on the current page. If singleBranch is null,
 * the pager shows every branch of the default clinic.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BranchPager(
    navigateToMap: (Int) -> Unit,
    singleBranch: Int?
) {
    // The cast throws if the composition is not hosted directly by a ComponentActivity. The
    // activity is used both for the repository and for the phone-call intent.
    val activity = LocalContext.current as ComponentActivity

    val coroutineScope = rememberCoroutineScope()

    val configuration = LocalConfiguration.current
    val containerWidth = (configuration.screenWidthDp - 60).dp
    // The map keeps a 4:3 shape. For example, a 360 dp screen gives a width of 300 dp and a height
    // of 225 dp.
    val containerHeight = containerWidth * 3 / 4

    val density = LocalDensity.current
    // The swipe threshold is measured in pixels. At density 2.0, 300 dp is 600 px, so a drag has
    // to pass 90 px to turn the page.
    val containerWidthPx = with(density) { containerWidth.toPx().roundToInt() }
    // Holds the signed horizontal drag since the gesture began: positive means the finger moved
    // right. onDragEnd resets it to zero.
    val swipeDistance = remember { mutableFloatStateOf(0f) }

    // remember makes sure getInstance runs only once, not on every recomposition.
    val repository = remember { ClinicRepository.getInstance(activity) }
    val defaultClinic by repository.defaultClinic.collectAsState()
    // Holds the bitmap for the current page. While it is null, the map area shows a shimmer or the
    // placeholder text instead.
    var mapImage by remember { mutableStateOf<ImageBitmap?>(null) }
    // A single selected branch is shown as the only page
    val pagerState = rememberPagerState { if (singleBranch != null) 1 else (defaultClinic?.branches?.size ?: 0) }
    // The branch shown on a page: that page's branch, or the single selected branch on its only page.
    fun branchAt(page: Int) = if (singleBranch == null) defaultClinic?.branches?.getOrNull(page)
        else defaultClinic?.branches?.firstOrNull { it.branchId == singleBranch }

    // Keyed on pagerState and defaultClinic, so the collector restarts when the clinic data changes.
    // Pages are handled in order, and a slow image load delays handling of the next page change.
    LaunchedEffect(pagerState, defaultClinic) {
        // snapshotFlow emits the starting page and then every change. Because collect is
        // sequential, one page's loads must finish before the next page is handled.
        snapshotFlow { pagerState.currentPage }.collect { page ->
            val branchDataModel = branchAt(page)

            if (branchDataModel != null) {
                var image = repository.getBranchMapCacheItem(
                    branchDataModel.medorgId,
                    branchDataModel.branchId
                )
                // The cache result is assigned even when it is null. This clears the previous
                // branch's map, so a stale image is never shown while the new one loads.
                mapImage = image
                // A network or disk load through getBranchMapImage runs only on a cache miss. Its
                // result, possibly null, replaces the cleared image.
                if (image == null) {
                    image =
                        repository.getBranchMapImage(branchDataModel.medorgId, branchDataModel.branchId)
                    mapImage = image
                }
            }
        }
    }
    ElevatedCard(
        modifier = Modifier
            .padding(horizontal = 15.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = colorResource(R.color.colorWhite)
        )
    ) {
        Text(
            stringResource(R.string.main_screen_branch_pager_header),
            color = colorResource(R.color.colorBlackText),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .padding(top = 10.dp)
                .align(CenterHorizontally)
        )
        Column(
            Modifier
                .padding(vertical = 10.dp)
                .clickable(interactionSource = null, indication = null) {
                    // Tapping the map or the info opens the map for the branch shown on the current
                    // page. The null interaction source and indication leave no ripple.
                    branchAt(pagerState.currentPage)
                        ?.let { navigateToMap(it.branchId) }
                },
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = CenterHorizontally
        ) {
            // The pointerInput key is Unit, so the detector starts once and keeps running. Each
            // event reads the page through pagerState and the distance through swipeDistance.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(containerHeight)
                    .padding(horizontal = 15.dp)
                    .pointerInput(Unit) {
                        // Swiping over the map turns the page once the drag exceeds 15% of the map width
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                val currentPage = pagerState.currentPage
                                if (swipeDistance.floatValue > 0 &&
                                    swipeDistance.floatValue > containerWidthPx * 0.15 && currentPage > 0
                                ) {
                                    // A positive distance means the finger moved right, which goes
                                    // to the previous page. For example, with a 90 px threshold on
                                    // page 2, a drag of +120 animates to page 1, while +60 leaves
                                    // the page unchanged. onDragEnd cannot suspend, so the
                                    // animation runs in the composable's coroutine scope.
                                    coroutineScope.launch {
                                        pagerState.animateScrollToPage(currentPage - 1)
                                    }
                                } else if (swipeDistance.floatValue < 0 &&
                                    abs(swipeDistance.floatValue) > containerWidthPx * 0.15 &&
                                    currentPage < pagerState.pageCount - 1
                                ) {
                                    // The mirror case: a leftward drag past the threshold moves to
                                    // the next page, except on the last page.
                                    coroutineScope.launch {
                                        pagerState.animateScrollToPage(currentPage + 1)
                                    }
                                }
                                swipeDistance.floatValue = 0f
                            },
                            onHorizontalDrag = { _, dragAmount ->
                                swipeDistance.floatValue += dragAmount
                            }
                        )
                    }
            ) {
                // The order matters. A loaded image always wins. Otherwise a branch with a
                // yandexMapUrl shows a shimmer, because a map is expected to load. Branches
                // without one show the no-location placeholder.
                when {
                    mapImage != null -> Image(
                        bitmap = mapImage!!,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillWidth
                    )

                    // The fallback is chosen from currentPage, the same page the loading effect
                    // reacts to.
                    branchAt(pagerState.currentPage)
                        ?.yandexMapUrl != null -> {
                        Row(modifier = Modifier
                            .fillMaxSize()
                            .shimmerEffect(), content = {})
                    }

                    else -> PlaceholderText(
                        text = "Нет данных о местоположении", modifier =
                            Modifier
                                .fillMaxSize()
                                .wrapContentSize()
                    )
                }
            }

            // The end padding is half the start padding, which leaves room for the icon button on
            // the right.
            Row(modifier = Modifier.padding(start = 15.dp, end = (15f / 2).dp)) {
                // The pager is the only weighted child, so it takes all the width left after the
                // IconButton is measured.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(0.9f)
                ) { index ->
                    val branchDataModel = branchAt(index)

                    // If no branch matches this index, the page stays empty.
                    if (branchDataModel != null) {
                        BranchInfo(
                            branchDataModel,
                            modifier = Modifier.padding(start = 39.5.dp)
                        )
                    }
                }

                // settledPage is used so the call button targets the page the pager has come to
                // rest on, not a page passing by mid-swipe.
                val branchDataModel = branchAt(pagerState.settledPage)

                // The phone field can contain several numbers separated by newlines; only the
                // first is dialled. The button is disabled when the branch or its phone is null.
                IconButton(
                    onClick = {
                        branchDataModel?.phone?.let { IntentUtils.phoneCall(activity, it.split("\n").first()) }
                    },
                    enabled = branchDataModel?.phone != null
                ) {
                    Icon(
                        imageVector = Icons.Default.Call,
                        contentDescription = null,
                        tint = colorResource(R.color.colorGreyText)
                    )
                }
            }

            // The indicator reads the same pagerState, so it follows both map swipes and pager
            // swipes.
            PagerIndication(pagerState)
        }
    }
}

/**
 * A composable lambda that draws the call drawable with no content description. It can be passed
 * wherever a () -> Unit composable slot is expected.
 */
internal val callIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_call_24),
        contentDescription = null
    )
}
