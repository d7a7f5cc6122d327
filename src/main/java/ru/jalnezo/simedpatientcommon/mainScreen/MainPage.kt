/*
 * Builds the scrolling home screen and turns user actions into the navigation callbacks the caller
 * passes in. The banner pager, promotions, search bar, record buttons, client cards, upcoming
 * receptions, shortcut buttons and branch pager sit in one vertically scrolled column. Local state
 * covers the reception picked for the bottom sheet and the scroll position, which is saved and
 * restored. The user and reception view models are scoped to the activity, so the values set here
 * before navigating are held by that shared owner.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

/**
 * Icon slot that draws the WORKERS destination's icon at 36 dp with no content description;
 * servicesIcon below does the same for SERVICES.
 */
internal val workersIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(TopLevelDestination.WORKERS.iconId),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
    )
}

internal val servicesIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(TopLevelDestination.SERVICES.iconId),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
    )
}

@Composable
fun MainPage(
	navigateTo: (TopLevelDestination) -> Unit,
	navigateToRecord: () -> Unit,
	navigateToMap: (Int) -> Unit,
	navigateToDoctorServices: (DoctorModel) -> Unit,
	navigateToService: (Int, Int) -> Unit,
	navigateToWorker: (Int, Int) -> Unit,
	navigateToEditDMS: () -> Unit,
	navigateToEditIdentityDoc: () -> Unit,
	showPromotions: Boolean,
	onShowPromotion: (Promotion) -> Unit,
	branchId: Int?
) {
	val context = LocalContext.current
	// The cast requires the composition to be hosted by a ComponentActivity and throws
	// ClassCastException otherwise; the activity then serves as the owner of both view models.
	val act = context as ComponentActivity
	val density = LocalDensity.current
	val scope = rememberCoroutineScope()

	val userModel = viewModel<UserDataViewModel>(act)
	val receptionsModel = viewModel<ReceptionRecordsViewModel>(act)

	// While this holds a record, the bottom sheet below is composed; clearing it to null in
	// onDismiss is what removes the sheet.
	var showReceptionRecord by remember { mutableStateOf<ReceptionRecord?>(null) }
	showReceptionRecord?.let { curShowReceptionRecord ->
		ReceptionRecordBottomSheet(
			record = curShowReceptionRecord,
			onDismiss = { showReceptionRecord = null },
			onNavigateToRecord = { item ->
				receptionsModel.setInitialItemId(item.internetEntryGUID, true)
				navigateTo(TopLevelDestination.RECEPTIONS)
			}
		)
	}

	// rememberSaveable keeps the last offset across activity recreation, while rememberScrollState
	// starts again from 0, so the effect below has to restore it.
	val lastScrollValue = rememberSaveable { mutableIntStateOf(0) }
	val scrollState = rememberScrollState()
	// Restore the saved scroll position, then keep tracking it
	LaunchedEffect(key1 = Unit) {
		if (lastScrollValue.intValue > 0 && lastScrollValue.intValue != scrollState.value) {
			// animateScrollTo clamps its target to the current maximum scroll, so the short wait
			// gives the column a chance to be measured before the restore; a saved offset of 0
			// skips the restore entirely.
			delay(25)
			scrollState.animateScrollTo(lastScrollValue.intValue)
		}
		// Tracking starts only after the restore, because collecting first would record the fresh
		// state's 0 and overwrite the saved offset before it is used.
		snapshotFlow { scrollState.value }.collect { lastScrollValue.intValue = it }
	}

	Column(
		modifier = Modifier
			.fillMaxSize()
			.verticalScroll(scrollState)
			.background(colorResource(R.color.colorPrimary).copy(alpha = 0.15f))
			.padding(vertical = 15.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		// The taxation banner action needs no arguments of its own, so it is routed through the
		// generic navigateTo with the TAXATION destination.
		BannersPager(
			navigateToEditDMS = navigateToEditDMS,
			navigateToEditIdentityDoc = navigateToEditIdentityDoc,
			navigateToTaxationRequest = { navigateTo(TopLevelDestination.TAXATION) },
			modifier = Modifier.padding(bottom = 15.dp)
		)

		Column(
			verticalArrangement = Arrangement.spacedBy(15.dp),
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			if (showPromotions)
				PromotionsList(onShowPromotion = onShowPromotion)

			SearchBar(
				navigateToDoctorServices = navigateToDoctorServices,
				navigateToService = navigateToService,
				navigateToWorker = navigateToWorker,
				onFocusChanged = { focused, targetTopOffset ->
					if (focused)
						scope.launch {
							// targetTopOffset is the field's top in root pixels, and the scroll is
							// relative. With the field at 900 px and a density of 2, 75 dp is 150
							// px, so the column scrolls by 750 px and the field ends about 150 px
							// below the root top.
							val scrollTarget = targetTopOffset - with(density) { 75.dp.toPx() }
							scrollState.animateScrollBy(scrollTarget, tween(1_000))
						}
				}
			)

			ServiceRecordButtons(
				navigateToRecord,
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = 15.dp)
			)

			// The tapped card's patient becomes the active user first, so the BARCODE destination
			// opens for that patient.
			ClientCardPager(
				navigateToClientCard = { client ->
					userModel.setActiveUser(client.PatientId)
					navigateTo(TopLevelDestination.BARCODE)
				}
			)

			NextReceptions(
				onShowReceptionRecord = { curReception -> showReceptionRecord = curReception },
				modifier = Modifier.padding(horizontal = 15.dp)
			)

			Row(
				modifier = Modifier.padding(horizontal = 15.dp),
				horizontalArrangement = Arrangement.Start,
				verticalAlignment = Alignment.Top
			) {
				PrimaryButton(
					text = stringResource(R.string.nav_workers),
					modifier = Modifier.weight(1f),
					icon = {
						Icon(
							imageVector = Icons.Filled.People,
							contentDescription = null
						)
					},
					iconOnTop = true,
					onClick = { navigateTo(TopLevelDestination.WORKERS) }
				)

				Spacer(modifier = Modifier.width(15.dp))

				PrimaryButton(
					text = stringResource(R.string.nav_services),
					modifier = Modifier.weight(1f),
					icon = {
						Icon(
							imageVector = Icons.Filled.ManageSearch,
							contentDescription = null
						)
					},
					iconOnTop = true,
					onClick = { navigateTo(TopLevelDestination.SERVICES) }
				)
			}

			// branchId is passed through unchanged, including null.
			BranchPager(
				navigateToMap = navigateToMap,
				singleBranch = branchId
			)

			// Adds 90 dp of empty space after the last pager, so the column can scroll past it.
			Spacer(modifier = Modifier.height(90.dp))
		}
	}
}
