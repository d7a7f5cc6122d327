/*
 * Drives navigation on the main Compose screen, turning drawer and bottom-bar picks, booking
 * starts and push notifications into NavHostController moves. All top-level jumps share one set of
 * options that keeps a single copy of each tab and restores its state. Jumps to a visit first set
 * up the activity-scoped ReceptionRecordsViewModel, and for pushes also the active user, so the
 * visits tab can open on the chosen entry. A document to review is loaded through that view model,
 * and its answer either fills recordForReview for a dialog or opens the visits. rememberAppState
 * builds one instance per controller, activity and flag.
 */
package ru.jalnezo.simedpatientcommon.core

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BarcodeRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.navigateToReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.faq.ProblemsRoute
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblemMessages
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToServices
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsRoute
import ru.jalnezo.simedpatientcommon.profile.ProfileRoute
import ru.jalnezo.simedpatientcommon.taxCerts.navigateToTaxation

/** True when this destination, or a graph that holds it, is the route [route]. */
fun NavDestination?.isRouteInHierarchy(route: KClass<*>): Boolean =
    this?.hierarchy?.any { it.hasRoute(route) } ?: false

/**
 * The navigation state of the main screen: the controller of its NavHost, the top-level
 * destinations of the drawer and bottom bar, and the jumps that pushes and dialogs ask for.
 * [isMainActivity] is true in a single-branch app, whose bookings start at its own branch.
 */
@Stable
class AppState(
    val navController: NavHostController,
    private val activity: ComponentActivity,
    private val isMainActivity: Boolean,
) {
    val topLevelDestinations: List<TopLevelDestination> = TopLevelDestination.entries

    /**
     * This is a composable getter, so reading it subscribes the caller to back-stack changes and
     * recomposes it on each navigation. It is null while the stack has no entry.
     */
    val currentDestination: NavDestination?
        @Composable get() = navController.currentBackStackEntryAsState().value?.destination

    // The visit the user is asked to rate, with the barcode of its patient
    private val _recordForReview = MutableStateFlow<Pair<ReceptionRecord, String>?>(null)
    /**
     * Null while no review is pending. It is set only by navigateToReceptionByDocumentId and
     * cleared only by resetRecordForReview.
     */
    val recordForReview: StateFlow<Pair<ReceptionRecord, String>?> = _recordForReview.asStateFlow()

    /**
     * The lookup runs on each access. With the activity as owner, ViewModelProvider returns that
     * activity's single instance, so values set here persist until the activity's store is
     * cleared.
     */
    private val receptionsModel: ReceptionRecordsViewModel
        get() = ViewModelProvider(activity)[ReceptionRecordsViewModel::class.java]

    /**
     * Pops to the start destination, saving the state of the tab left, so each top-level
     * destination is kept once on the stack and comes back as it was left.
     */
    fun navigateToTopLevelDestination(destination: TopLevelDestination) {
        val topLevelNavOptions = navOptions {
            // Pops everything above the graph's start and saves the popped stack, so restoreState
            // can bring a tab back as it was left.
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            // Keeps a second copy of a tab from being pushed when that tab is already on top.
            launchSingleTop = true
            restoreState = true
        }
        // Each destination maps either to its route object or to a helper that builds the route. A
        // new TopLevelDestination entry needs its own branch here.
        when (destination) {
            TopLevelDestination.BRANCHES -> navController.navigate(BranchesRoute, topLevelNavOptions)
            TopLevelDestination.WORKERS -> navController.navigateToWorkers(topLevelNavOptions)
            TopLevelDestination.SERVICES -> navController.navigateToServices(navOptions = topLevelNavOptions)
            TopLevelDestination.BARCODE -> navController.navigate(BarcodeRoute, topLevelNavOptions)
            TopLevelDestination.RECEPTIONS -> navController.navigate(ReceptionRecordsRoute, topLevelNavOptions)
            TopLevelDestination.EMR -> navController.navigate(EMRRoute, topLevelNavOptions)
            TopLevelDestination.PROFILE -> navController.navigate(ProfileRoute, topLevelNavOptions)
            TopLevelDestination.TAXATION -> navController.navigateToTaxation(topLevelNavOptions)
            TopLevelDestination.NOTIFICATIONS -> navController.navigate(NotificationsRoute, topLevelNavOptions)
            TopLevelDestination.FAQ -> navController.navigate(ProblemsRoute, topLevelNavOptions)
        }
    }

    /** Starts a booking; a single-branch app books at its own branch, others choose it. */
    fun navigateToReceptionRecord() {
        // 0 leaves the branch open for the user to choose. Otherwise the branch id comes from
        // DataPathDefault.
        val branchId = if (isMainActivity) DataPathDefault.branchIdLoadFromXml(activity) else 0
        navController.navigateToReceptionRecord(branchId, navOptions {
            launchSingleTop = true
            // Pops down to the start destination without saving state, so the booking flow sits
            // directly above the start screen.
            popUpTo(navController.graph.findStartDestination().id)
        })
    }

    /** Opens the user's visits on this record. */
    fun navigateToReceptionRecord(record: ReceptionRecord) {
        // The second argument is the same flag that navigateToReceptions passes as
        // showReviewDialog, so this path also asks for the review dialog.
        receptionsModel.setInitialItemId(record.internetEntryGUID, true)
        navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
    }

    /**
     * Opens the visits of the patient with this barcode on the record [guid], with the review
     * dialog when [showReviewDialog].
     */
    fun navigateToReceptions(medorgId: Int, guid: String, barcode: String, showReviewDialog: Boolean) {
        val userModel = ViewModelProvider(activity)[UserDataViewModel::class.java]
        // The barcode is computed per user for the given clinic. The first matching user becomes
        // active, so the visits shown belong to the patient the push was about. When no user
        // matches, the active user stays as it was.
        userModel.users.value.firstOrNull {
            AuthorizationManager.getUserBarcode(activity, medorgId, it.PatientId) == barcode
        }?.let { userModel.setActiveUser(it.PatientId) }
        // Set before navigating so the entry is already in the activity-scoped model when the
        // visits tab opens.
        receptionsModel.setInitialItemId(guid, showReviewDialog)
        navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
    }

    /**
     * Loads the record of the document [objectId]; then either asks the user to rate it
     * ([showReviewDialog]) or opens it.
     */
    fun navigateToReceptionByDocumentId(
        activity: ComponentActivity,
        clinicId: Int,
        objectId: Int,
        userBarcode: String,
        showReviewDialog: Boolean
    ) {
        // Uses the activity passed in, not the one this class holds. Both calls resolve to the
        // same instance only when the two are the same activity.
        val model = ViewModelProvider(activity)[ReceptionRecordsViewModel::class.java]
        // Starts the load; the result arrives later through receptionRecord.
        model.setForOneUser(activity, objectId, userBarcode)
        // One answer is taken, then the observer leaves.
        model.receptionRecord.observe(activity, object : Observer<ReceptionRecord> {
            override fun onChanged(value: ReceptionRecord) {
                // Removal comes before any navigation, so a value posted during the navigation
                // cannot run this branch a second time.
                model.receptionRecord.removeObserver(this)
                // If the loaded record has no clinic (medorgId 0), the caller's clinic is used.
                // For example, medorgId 0 with clinicId 12 navigates with 12. Navigation passes
                // false because the review path is the other branch.
                if (showReviewDialog) _recordForReview.value = value to userBarcode
                else navigateToReceptions(
                    if (value.medorgId != 0) value.medorgId else clinicId,
                    value.internetEntryGUID, userBarcode, false
                )
            }
        })
    }

    /**
     * Clears the pending review, so collectors of recordForReview receive null.
     */
    fun resetRecordForReview() {
        _recordForReview.value = null
    }

    /**
     * Opens the screen a push notification points at. The extras are those SplashActivity passes
     * on: "target_type" (ApplicationNotificationType code), "target_id", "clinic_id",
     * "clientCard" and "DOC_ID", all Strings.
     */
    fun showTargetView(activity: Activity, extras: Bundle?) {
        // Without extras there is no target, so the current screen stays.
        if (extras == null) return
        // A missing target_type, or one that getValue rejects with NumberFormatException, ends the
        // method here with no navigation.
        val targetType = try {
            extras.getString(ARG_TARGET_TYPE)?.let { ApplicationNotificationType.getValue(it) }
        } catch (e: NumberFormatException) {
            null
        } ?: return
        val targetId = extras.getString(ARG_TARGET_ID)
        // The clinic id comes from DataPathDefault, not from the extras.
        val clinicId = DataPathDefault.clinicIdLoadFromXml(activity)
        val barcode = extras.getString(ARG_CLIENT_CARD)
        Log.i(TAG, "showTargetView $targetType $targetId")

        when (targetType) {
            ApplicationNotificationType.reception_record ->
                navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
            ApplicationNotificationType.SiMedMobileProblem -> {
                // A numeric target id opens that ticket's messages. A missing or non-numeric one
                // falls back to the FAQ list.
                val problemId = targetId?.toIntOrNull()
                if (problemId != null) navController.navigateToProblemMessages(problemId, null)
                else navigateToTopLevelDestination(TopLevelDestination.FAQ)
            }
            ApplicationNotificationType.emr_documents ->
                navigateToTopLevelDestination(TopLevelDestination.EMR)
            // These three types all lead to the notifications list.
            ApplicationNotificationType.notification,
            ApplicationNotificationType.DocumentForReviewAdvanced,
            ApplicationNotificationType.ReceptionRecordReminder ->
                navigateToTopLevelDestination(TopLevelDestination.NOTIFICATIONS)
            ApplicationNotificationType.DocumentForReview -> {
                // The document id is tried first, then the target id.
                val documentId = extras.getString(ARG_DOC_ID)?.toIntOrNull() ?: targetId?.toIntOrNull()
                // All three must hold: the number to load the record, the barcode to find the
                // patient, and a ComponentActivity to scope the model and observe it. If any is
                // missing, nothing happens.
                if (documentId != null && barcode != null && activity is ComponentActivity)
                    navigateToReceptionByDocumentId(activity, clinicId, documentId, barcode, true)
            }
            else -> {}
        }
    }

    /**
     * The ARG_ keys are public so that code building the extras can use the same strings.
     */
    companion object {
        private const val TAG = "AppState"
        const val ARG_TARGET_TYPE = "target_type"
        const val ARG_TARGET_ID = "target_id"
        const val ARG_CLIENT_CARD = "clientCard"
        const val ARG_DOC_ID = "DOC_ID"
    }
}

/** The AppState of the activity hosting the composition, kept across recompositions. */
@Composable
fun rememberAppState(
    isMainActivity: Boolean,
    navController: NavHostController = rememberNavController(),
): AppState {
    // The cast throws ClassCastException when the composition's context is not a ComponentActivity
    // itself, such as a wrapped context.
    val activity = LocalContext.current as ComponentActivity
    // Keyed on all three inputs, so a new controller, activity or flag builds a new AppState
    // instead of reusing the old one.
    return remember(navController, activity, isMainActivity) {
        AppState(navController, activity, isMainActivity)
    }
}
