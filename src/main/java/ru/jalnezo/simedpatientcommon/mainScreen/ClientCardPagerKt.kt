/*
 * Renders a horizontal pager of client cards, one page per authorized user from UserDataViewModel,
 * and keeps the settled page in step with the view model's active user. ClientCardPager gets both
 * view models from the hosting activity, filters users down to authorized ones and starts the
 * pager on the active user's index. Each page calls loadClientCard with the user, a per-user state
 * object seeded from a shared cache map, and the cache itself, then passes whatever response the
 * state holds to ClientCard. ClientCard shows shimmer placeholders while user or data is null,
 * then a discount row, a bonus row or the barcode grouped by splitBy.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

/**
 * Groups the string into chunks of splitSize characters joined by separator. The loop bound
 * (length + splitSize - 1) / splitSize is ceiling division, so 10 characters with splitSize 4
 * gives (10 + 3) / 4 = 3 groups.
 */
private fun String.splitBy(
    splitSize: Int,
    separator: String,
): String {
    val list: MutableList<String> = mutableListOf()
    // A tail shorter than splitSize is kept as the last group: "1234567890" split by 4 gives "1234
    // 5678 90". A string shorter than splitSize is returned whole, and a splitSize
    // of 0 throws ArithmeticException.
    for (i in 0 until (length + splitSize - 1) / splitSize) {
        val value = substring(i * splitSize, minOf(splitSize * (i + 1), length))
        list.add(value)
    }

    return list.joinToString(separator)
}

/**
 * Draws one card line with the label at the left edge and the value at the right edge, because
 * SpaceBetween pushes the two texts apart. Both texts use the same bold 22sp style and card text
 * color.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.colorMainPageClientCardText),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = value,
            color = colorResource(R.color.colorMainPageClientCardText),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws the card face, 160dp tall, on a vertical gradient from a lightened primary color down to
 * plain primary. A null user gives a shimmer bar instead of the name and no avatar. A null data
 * gives two shimmer bars. Tapping the avatar calls onUserSelect, while a tap on the whole card
 * comes from the caller's modifier.
 */
@Composable
internal fun ClientCard(
    user: UserDataModel?,
    data: GetClientCardInfoResponse?,
    modifier: Modifier = Modifier,
    onUserSelect: () -> Unit,
    barcode: String?,
) {
    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
    ) {
        // The lighten amount comes from a dimension resource's value, so it can differ per
        // resource configuration, unlike the fixed 0.3f used for the pager indicator.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        brush =
                            Brush.verticalGradient(
                                listOf(
                                    ColorUtils.lightenColor(
                                        colorResource(R.color.colorPrimary),
                                        dimensionResource(R.dimen.main_screen_client_card_pager_lighten_color).value,
                                    ),
                                    colorResource(R.color.colorPrimary),
                                ),
                            ),
                        shape = RoundedCornerShape(10.dp),
                    ).height(160.dp)
                    .padding(horizontal = 15.dp, vertical = 10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (user != null) {
                    // The 0.9f weight and single ellipsized line keep a long name from pushing the
                    // avatar off the row.
                    Text(
                        text = "${user.Name} ${user.Surname}",
                        modifier = Modifier.weight(0.9f),
                        color = colorResource(R.color.colorMainPageClientCardText),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    Box(
                        modifier =
                            Modifier
                                .height(22.dp)
                                .fillMaxWidth(0.5f)
                                .clip(
                                    RoundedCornerShape(
                                        dimensionResource(R.dimen.button_border_radius),
                                    ),
                                ).shimmerEffect(),
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                if (user != null) UserAvatar(
                    user = user,
                    onClick = onUserSelect,
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // fillMaxHeight with SpaceEvenly spreads the zero to two rows, or the barcode, evenly
            // over the height left below the name row.
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.Start,
            ) {
                if (data == null) {
                    // Two placeholders stand in for the discount and bonus rows while the response
                    // is still null.
                    for (i in 0..1) {
                        Box(
                            modifier =
                                Modifier
                                    .height(30.dp)
                                    .fillMaxWidth()
                                    .clip(
                                        RoundedCornerShape(
                                            dimensionResource(R.dimen.button_border_radius),
                                        ),
                                    ).shimmerEffect(),
                        )
                    }
                } else {
                    // The discount text is formatted with the default locale's NumberFormat, so
                    // its grouping and decimal separators follow the device locale.
                    if (data.discount > 0) {
                        InfoRow(
                            label = "Моя скидка",
                            value = "${NumberFormat.getInstance().format(data.discount)}%",
                        )
                    }

                    // This row appears whenever bonus points are in use, even when the balance is
                    // 0.
                    if (data.useBonusPoints) {
                        InfoRow(
                            label = "Мои бонусы",
                            value = "${data.bonusPoints}",
                        )
                    }

                    // The barcode shows only when neither a discount nor a nonzero bonus is shown.
                    // With discount 0, useBonusPoints true and bonusPoints 0, the card shows both
                    // the "Мои бонусы 0" row and the barcode. A monospace font keeps the
                    // four-character groups evenly wide.
                    if (data.discount <= 0 && (!data.useBonusPoints || data.bonusPoints == 0) && barcode != null) {
                        Text(
                            text = barcode.splitBy(4, " "),
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.colorMainPageClientCardText),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pages through the authorized users' cards. navigateToClientCard receives the tapped page's user.
 */
@Composable
fun ClientCardPager(
    navigateToClientCard: (UserDataModel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The cast throws if the composition's context is not a ComponentActivity. Because both view
    // models are requested with the activity as owner, every composable in that activity that asks
    // for them the same way gets the same instances.
    val activty = LocalContext.current as ComponentActivity

    // This scope lets the non-suspending selection callback launch animateScrollToPage.
    val scope: CoroutineScope = rememberCoroutineScope()
    val userDataViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = activty)
    val selectUserViewModel: SelectUserViewModel = viewModel(viewModelStoreOwner = activty)
    val users by userDataViewModel.users.collectAsState()
    val activeUser by userDataViewModel.activeUser.collectAsState()
    // activeUsers is refiltered on each recomposition. Reading it through state lets the
    // page-count lambda and the long-lived settledPage collector see the latest list rather than
    // the one captured at first composition.
    val activeUsers by rememberUpdatedState(users.filter { it.IsAuthorized })
    // The index is -1 when there is no active user or the active user is not authorized, and
    // initialPage then falls back to 0. initialPage only counts when the pager state is first
    // created.
    val activeIndex = activeUsers.indexOfFirst { it.PatientId == activeUser?.PatientId }

    val pagerState =
        rememberPagerState(
            initialPage = if (activeIndex >= 0) activeIndex else 0,
        ) { activeUsers.size }

    // Хранилище откликов API
    val cache = remember { mutableStateMapOf<Int, GetClientCardInfoResponse>() }

    // Синхронизация с pager state
    LaunchedEffect(Unit) {
        // settledPage changes only after a scroll comes to rest, so a fling across several pages
        // sets the active user once. getOrNull passes null instead of throwing when the list is
        // empty or has shrunk below the index.
        snapshotFlow {
            pagerState.settledPage
        }.collect { index ->
            userDataViewModel.setActiveUser(activeUsers.getOrNull(index)?.PatientId)
        }
    }

    Box {
        HorizontalPager(
            state = pagerState,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 15.dp),
            pageSpacing = 15.dp,
        ) { index ->
            val user = activeUsers[index]

            // The state object is keyed on PatientId, so a page that now shows a different user
            // gets fresh state. It is seeded from the cache, so a response already stored there
            // appears at once without shimmer.
            val stateObject = remember(user.PatientId) { mutableStateOf(cache[user.PatientId]) }

            // The load restarts whenever the page index or its user changes, and the previous
            // launch is cancelled.
            LaunchedEffect(index, user.PatientId) {
                loadClientCard(userDataViewModel, user, stateObject, cache)
            }

            val response = stateObject.value
            // The barcode is read from the view model on each recomposition of the page. When it
            // is null, ClientCard never shows the barcode line.
            val userBarcode = userDataViewModel.getUserBarcode(user.PatientId)
            ClientCard(
                user = user,
                data = response,
                modifier =
                    Modifier.clickable {
                        navigateToClientCard(user)
                    },
                onUserSelect = {
                    selectUserViewModel.showSelectUser { userPatientId ->
                        val index = activeUsers.indexOfFirst { it.PatientId == userPatientId }
                        // This index shadows the page index. It is -1 when the chosen user is not
                        // in the authorized list, and the pager then stays where it is.
                        if (index >= 0) {
                            scope.launch {
                                // After the animation settles, the settledPage collector updates
                                // the active user, so selection goes through the same path as a
                                // swipe.
                                pagerState.animateScrollToPage(index)
                            }
                        }
                    }
                },
                barcode = userBarcode,
            )
        }

        // The dots are drawn only when there is more than one page. They are aligned to the bottom
        // center of the Box, over the pager.
        if (activeUsers.size > 1) {
            PagerIndication(
                state = pagerState,
                modifier =
                    Modifier
                        .padding(bottom = 4.dp)
                        .align(Alignment.BottomCenter),
                borderColor = colorResource(R.color.colorMainPageClientCardPagerBackground),
                activeColor =
                    ColorUtils.lightenColor(
                        colorResource(R.color.colorPrimary),
                        0.3f,
                    ),
            )
        }
    }
}
