/*
 * Builds a multi-step flow for booking a reception record inside one outer navigation destination.
 * Two NavController helpers push that destination with a clinic ID and a branch ID. The
 * destination then runs its own inner NavHost, with one route for each step. Which step comes next
 * is decided by a page index kept in ReceptionRecordViewModel, and the destinations map turns each
 * RecordPage into a route. All view models are taken from the activity's store, so every step
 * reads and writes the same instances.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel

/**
 * Both worker steps share one route type and differ only by its boolean argument. A RecordPage
 * missing from this map makes the `!!` lookups below throw.
 */
private val destinations = mapOf<RecordPage, Any>(
    RecordPage.StartRecord to StartRecordRoute,
    RecordPage.SelectDoctor to SelectDoctorRoute,
    RecordPage.SelectServices to SelectServicesRoute,
    RecordPage.SelectWorker to SelectWorkerRoute(false),
    RecordPage.SelectWorkerAndBranch to SelectWorkerRoute(true),
    RecordPage.SelectDate to SelectDateTimeRoute,
    RecordPage.ConfirmRecord to ConfirmRecordRoute,
)

fun NavController.navigateToReceptionRecord(
    branchId: Int,
    navOptions: NavOptions? = null
) {
    // This overload gets the clinic ID from DataPathDefault.clinicIdLoadFromXml, using the
    // controller's context, rather than from the caller.
    navigate(ReceptionRecordRoute(DataPathDefault.clinicIdLoadFromXml(context), branchId), navOptions)
}

fun NavController.navigateToReceptionRecord(
    clinicId: Int,
    branchId: Int,
    navOptions: NavOptions? = null
) {
    navigate(ReceptionRecordRoute(clinicId, branchId), navOptions)
}

fun NavGraphBuilder.ReceptionRecordScreen(
    onBackClick: (String) -> Unit,
    onEditClick: () -> Unit
) {
    composable<ReceptionRecordRoute> { backStackEntry ->
        val args: ReceptionRecordRoute = backStackEntry.toRoute()
        // The route field medorgId holds the clinicId given to the navigate helpers.
        val medorgId = args.medorgId
        val branchId = args.branchId

        // The composition context must itself be a ComponentActivity, or this cast throws.
        val activity = LocalContext.current as ComponentActivity
        // With the activity as store owner, these instances outlive this back stack entry, so the
        // page index and other state carry over between visits.
        val receptionRecordModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
        val createRecordModel : CreateReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
        val userDataModel : UserDataViewModel = viewModel(viewModelStoreOwner = activity)
        val dmsModel : DMSViewModel = viewModel(viewModelStoreOwner = activity)
        // The start route is computed once per entry, so a later change to the start page does not
        // move the NavHost's start destination.
        val startDestination = remember { destinations[receptionRecordModel.getStartPage()]!! }
        val navController = rememberNavController()

        val currentBackStack by navController.currentBackStackEntryAsState()

        // The model's index is advanced first, and only then is getNextPage used to pick the route
        // to push.
        val onNavigateNext: () -> Unit = remember {
            {
                receptionRecordModel.incPageIndex()
                navController.navigate(destinations[receptionRecordModel.getNextPage()]!!)
            }
        }

        // On the first page going back leaves the whole record flow
        val onNavigateBack: () -> Unit = remember {
            {
                if (receptionRecordModel.getCurrentPageIndex() == 1) {
                    onEditClick.invoke()
                } else {
                    // Every back step except the first one decrements the index before popping,
                    // which keeps the model's index in step with the inner back stack. Leaving
                    // from index 1 leaves the index unchanged.
                    receptionRecordModel.decPageIndex()
                    navController.popBackStack()
                }
            }
        }

        // Each effect runs once when the entry enters composition, and the two loads run as
        // separate coroutines that do not wait on each other.
        LaunchedEffect(Unit) {
            loadUserAndDms(userDataModel, dmsModel)
        }

        LaunchedEffect(Unit) {
            loadReceptionRecord(receptionRecordModel, medorgId, branchId)
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This is false only while the current inner destination is ConfirmRecordRoute. It is
            // true when the back stack is still null.
            val isNotConfirmRoute = currentBackStack?.destination
                ?.isRouteInHierarchy(ConfirmRecordRoute::class) != true

            RecordHeader(isNotConfirmRoute)

            // Going forward slides the new page in from the full width on the right. Popping
            // slides the old page out by half a width and fades it, while the revealed page slides
            // in with the default offset.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                enterTransition = {
                    slideInHorizontally(
                        initialOffsetX = { fullWidth ->
                            fullWidth
                        },
                    )
                },
                exitTransition = {
                    slideOutHorizontally() + fadeOut()
                },
                popEnterTransition = {
                    slideInHorizontally()
                },
                popExitTransition = {
                    slideOutHorizontally(
                        targetOffsetX = { fullWidth ->
                            (fullWidth / 2)
                        }
                    ) + fadeOut()
                },
            ) {
                composable<StartRecordRoute> {
                    startRecordPage { onNavigateNext.invoke() }
                }

                composable<SelectDoctorRoute> {
                    selectDoctorPage(activity, { onNavigateNext.invoke() }, { onNavigateBack() })
                }

                composable<SelectServicesRoute> {
                    selectServicesPage({ onNavigateBack() }, { onNavigateNext.invoke() })
                }

                composable<SelectWorkerRoute> {
                    selectWorkerPage({ onNavigateBack() }, { onNavigateNext.invoke() })
                }

                composable<SelectDateTimeRoute> {
                    DateTimeSelectionPage(
                        onBack = onNavigateBack,
                        onNext = {
                            createRecordModel.reset()
                            onNavigateNext()
                        }
                    )
                }

                composable<ConfirmRecordRoute> {
                    confirmRecordPage(
                        { onNavigateBack() },
                        { onBackClick.invoke(it) }
                    )
                }
            }
        }
    }
}
