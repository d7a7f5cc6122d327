/*
 * Shows a card with the active user's upcoming receptions as swipeable pages, with a shimmer
 * placeholder while loading, an error line if the fetch failed, and a notice when the list is
 * empty. NextReceptions gets the user list and active user from a UserDataViewModel and keeps a
 * state map keyed by PatientId. When the active user changes, it fetches that user's receptions
 * once through ReceptionRecordsViewModel and stores the result in the map. The card crossfades to
 * the map entry for the current user and hands it to ReceptionsPager, which picks what to draw.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.isActive
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Splits on single spaces; only an exactly two-part string is changed, so "A B" becomes "A" on one
 * line and "в B" on the next. One part or three or more parts come back unchanged.
 */
private fun String.toReceptionDate(): String {
    val list = this.split(' ')
    return if (list.size == 2) {
        list.joinToString(separator = "\n в ")
    } else this
}

/**
 * Grey shimmer layout, sized like one pager row, drawn while no data is ready for the active user.
 */
@Composable
private fun NextReceptionsSkeleton(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .height(80.dp)
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            // Two 24dp bars at 70% of the column width stand in for the doctor line and the branch
            // line.
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .fillMaxWidth(0.7f)
                    .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                    .shimmerEffect()
            )
            Spacer(modifier = Modifier.height(5.dp))
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .fillMaxWidth(0.7f)
                    .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                    .shimmerEffect()
            )
        }
        Spacer(modifier = Modifier.width(15.dp))
        // Takes 30% of the row's width and the full 80dp height, in the spot where the date text
        // goes.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(0.3f)
                .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                .shimmerEffect()
        )
    }
}

/**
 * Chooses one view in a fixed order: error text, then skeleton, then the empty notice, then the
 * pager. An error message therefore hides the loading flag and any records.
 */
@Composable
private fun ReceptionsPager(
    list: List<ReceptionRecord>,
    errorMessage: String?,
    isLoading: Boolean,
    onShowReceptionRecord: (ReceptionRecord) -> Unit
) {
    // The page count is read from the list size. The pager is only shown when the list is
    // non-empty, so it never has zero pages.
    val state = rememberPagerState {
        list.size
    }
    // The 85dp minimum height keeps the card from collapsing when it shows only a short text line.
    Box(
        modifier = Modifier.heightIn(min = 85.dp),
        contentAlignment = Alignment.Center
    ) {
        when {
            errorMessage != null -> Text(
                text = errorMessage,
                color = colorResource(R.color.colorWarning),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
            )

            isLoading -> NextReceptionsSkeleton()
            list.isEmpty() -> Text(
                text = "Нет предстоящих посещений",
                color = colorResource(R.color.placeholderText),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
            )

            else -> {
                HorizontalPager(
                    state = state,
                    contentPadding = PaddingValues(0.dp)
                ) { index ->
                    val item = list[index]
                    // Tapping anywhere on a page passes that page's record to the caller; the
                    // pager itself does not navigate.
                    Row(
                        modifier = Modifier
                            .clickable {
                                onShowReceptionRecord(item)
                            }
                            .padding(horizontal = 15.dp, vertical = 21.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight 0.9 lets the name column take the space the date text leaves
                        // over. Both lines are cut to one line with an ellipsis.
                        Column(
                            modifier = Modifier.weight(0.9f)
                        ) {
                            // Joins doctorName and workerName with a space as they stand, with no
                            // check for empty parts.
                            Text(
                                text = item.doctorName + " " + item.workerName,
                                fontSize = 16.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            Spacer(
                                modifier = Modifier.height(5.dp)
                            )
                            Text(
                                text = item.branchName,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        // The date text has no weight, so it keeps its natural width and can wrap
                        // into the two lines from toReceptionDate.
                        Text(
                            text = item.dateString.toReceptionDate(),
                            color = colorResource(R.color.colorPrimary),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // Drawn inside the same Box, aligned to its bottom centre, so the indicator sits
                // over the lower 4dp of the pager rather than below it.
                PagerIndication(
                    state = state,
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .align(Alignment.BottomCenter)
                )
            }
        }
    }
}


/**
 * Entry point for the main screen. It needs no arguments beyond the tap callback because it reads
 * all its data from activity-scoped view models.
 */
@Composable
fun NextReceptions(
    onShowReceptionRecord: (ReceptionRecord) -> Unit,
    modifier: Modifier = Modifier
) {
    // The cast fails unless the composition's context is a ComponentActivity. That activity then
    // owns the view models, so other screens in it get the same instances.
    val activity = LocalContext.current as ComponentActivity
    val userViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val receptionRecordsViewModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = activity)

    val users by userViewModel.users.collectAsState()
    val activeUser by userViewModel.activeUser.collectAsState()

    // Holds one UserState per PatientId for as long as this composable stays in the composition.
    // Switching users back and forth therefore reuses earlier results instead of fetching again.
    val userStates = remember {
        mutableStateMapOf<Int, UserState>()
    }
    // Adds an entry for each newly seen user and never overwrites or removes existing ones. A user
    // who disappears from the list keeps their stored records.
    DisposableEffect(users) {
        users.forEach { user ->
            if (!userStates.containsKey(user.PatientId)) {
                userStates[user.PatientId] = UserState()
            }
        }

        // There is nothing to clean up; the empty onDispose is only there because DisposableEffect
        // requires one.
        onDispose { }
    }
    // Restarts on every change of activeUser. A fetch still suspended for the previous user is
    // cancelled.
    LaunchedEffect(activeUser) {
        val user = activeUser ?: return@LaunchedEffect

        // Если данные пользователя уже загружены, не обновляем.
        val currentState = userStates[user.PatientId]
        // The fetch runs only when the user has no entry or the entry still has isLoading set. A
        // stored result, including an error, is therefore never refetched here.
        if (currentState != null && !currentState.isLoading) return@LaunchedEffect

        // A null result is the failure signal. It becomes an empty list with an error message,
        // which ReceptionsPager shows in preference to the records.
        val result = receptionRecordsViewModel.getUpcomingReceptions(user)
        // Prevents a cancelled effect from writing an outdated user's result into the map after
        // the call returns.
        if (isActive) {
            userStates[user.PatientId] = if (result == null) {
                UserState(
                    emptyList(),
                    "Не удалось загрузить посещения. Попробуйте обновить страницу.",
                    false
                )
            } else UserState(result, null, false)
        }
    }

    ElevatedCard(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = colorResource(R.color.colorWhite)
        )
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Предстоящие посещения",
                modifier = Modifier.padding(vertical = 5.dp),
                color = colorResource(R.color.colorBlackText),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            HorizontalDivider(
                thickness = 1.dp,
                color = colorResource(R.color.colorBorder)
            )
            // With no active user the lookup key is 0. A missing entry gives null, which shows the
            // full-width skeleton. Each change of the entry object triggers the fade.
            Crossfade(
                targetState = userStates[activeUser?.PatientId ?: 0],
                label = ""
            ) { state ->
                when (state) {
                    null -> NextReceptionsSkeleton(modifier = Modifier.fillMaxWidth())
                    else -> ReceptionsPager(
                        list = state.records,
                        errorMessage = state.error,
                        isLoading = state.isLoading,
                        onShowReceptionRecord = onShowReceptionRecord
                    )
                }
            }

        }
    }
}
