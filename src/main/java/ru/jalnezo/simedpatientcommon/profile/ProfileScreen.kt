/*
 * Registers the profile section and a standalone identity document page on the app's outer
 * navigation graph, and wires the "document required" dialogs to whichever controller owns the
 * document page. Inside the profile destination, ProfileNavHost builds a second NavHost with
 * string routes whose pages share view models taken from the activity's store, so choices made
 * here are seen by pages elsewhere. A destination requested through ProfileNavigationModel is
 * opened on top of the "profile" start page. Dialog visibility (logout, family member removal) is
 * local remembered state, and SetIdentityDocumentContext wraps the whole inner host.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.custom.alertDialog.CustomDialogListener
import ru.jalnezo.simedpatientcommon.profile.dialogs.LogoutDialog
import ru.jalnezo.simedpatientcommon.profile.dms.DMSEdit
import ru.jalnezo.simedpatientcommon.start.SplashActivity
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

/**
 * Страница документа, удостоверяющего личность, вне профиля (из диалога "нужен документ")
 */
@Serializable
object IdentityDocumentRoute

/**
 * Профиль: пациенты, анкета, документ, ДМС. The inner NavHost opens on "profile"; a destination
 * remembered in ProfileNavigationModel ("dms_view", "identity_document", "profile_info") is opened
 * over it once.
 */
fun NavGraphBuilder.ProfileScreen(onChangePhoneClick: () -> Unit, onAddClick: () -> Unit) {
    // The two callbacks pass through unchanged: onChangePhoneClick runs after logout is confirmed,
    // and onAddClick goes to the profile page's add button.
    composable<ProfileRoute> {
        ProfileNavHost(onChangePhoneClick, onAddClick)
    }
}

/**
 * Registers the document page under IdentityDocumentRoute, the route that
 * SetIdentityDocumentDialogs navigates to and pops.
 */
fun NavGraphBuilder.IdentityDocumentScreen() {
    composable<IdentityDocumentRoute> {
        IdentityDocument()
    }
}

/**
 * The identity document page of the current user of IdentityDocumentViewModel.
 */
@Composable
fun IdentityDocument() {
    // Renders the same page the inner profile graph shows at "identity_document", so both entry
    // points share one page and its activity-scoped model.
    IdentityDocumentPage()
}

/**
 * The "document required" dialogs of the main screen; the document page opens on navController.
 */
@Composable
fun SetIdentityDocumentDialogs(navController: NavHostController) {
    // The cast needs the composition to be hosted directly by a ComponentActivity. Scoping the
    // model to it yields the same SignDocsViewModel instance that ProfileNavHost gets.
    val activity = LocalContext.current as ComponentActivity
    val signDocsModel = viewModel<SignDocsViewModel>(activity)
    // Same wiring as the profile graph, but on the outer controller with the type-safe route.
    // Inclusive popBackStack removes the document page itself, and the empty content lambda means
    // only the dialogs are drawn here.
    SetIdentityDocumentContext(
        { navController.navigate(IdentityDocumentRoute) },
        { navController.popBackStack(IdentityDocumentRoute, true) },
        signDocsModel
    ) {}
}

/**
 * Builds the profile section's own back stack, separate from the outer graph. Every model comes
 * from the activity store, so a current user or document set here is the one other pages read.
 */
@Composable
private fun ProfileNavHost(onChangePhoneClick: () -> Unit, onAddClick: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(activity)
    val docModel = viewModel<IdentityDocumentViewModel>(activity)
    val docViewModel = viewModel<DocumentViewModel>(activity)
    val navModel = viewModel<ProfileNavigationModel>(activity)
    val signDocsModel = viewModel<SignDocsViewModel>(activity)
    val selectUserModel = viewModel<SelectUserViewModel>(activity)
    val navController = rememberNavController()
    val startDestination by navModel.startDestination.collectAsState()
    val currentEntry by navController.currentBackStackEntryAsState()
    var showLogoutDialog by remember { mutableStateOf(false) }
    var deleteFamilyMemberListener by remember { mutableStateOf<CustomDialogListener?>(null) }

    // A requested destination other than "profile" is opened over the start page and then cleared
    // through resetDestination, so the jump happens once per request instead of on every entry.
    LaunchedEffect(startDestination) {
        if (startDestination != "profile") {
            navController.navigate(startDestination)
            navModel.resetDestination()
        }
    }
    // Tells navModel whether the inner stack shows its start page. Before the first entry exists,
    // currentEntry is null and the flag is false.
    LaunchedEffect(currentEntry) {
        navModel.setIsOnStartPage(currentEntry?.destination?.route == "profile")
    }

    // Выход: данные и учетная запись удаляются, телефон вводится заново
    if (showLogoutDialog) {
        // Confirming hides the dialog before calling onChangePhoneClick, so it is not left on
        // screen if this composition stays.
        LogoutDialog(
            onConfirm = {
                showLogoutDialog = false
                onChangePhoneClick()
            },
            onDismiss = { showLogoutDialog = false }
        )
    }

    // The pending listener doubles as the dialog's visibility flag. It is cleared before onClickOk
    // runs, so the dialog closes whatever the listener does.
    deleteFamilyMemberListener?.let { listener ->
        ConfirmationDialog(
            title = "Исключение из профиля",
            message = "Вы действительно хотите исключить пациента из вашего профиля?",
            onAccept = {
                deleteFamilyMemberListener = null
                listener.onClickOk()
            },
            onDismiss = { deleteFamilyMemberListener = null }
        )
    }

    // Wraps the inner NavHost so the document-required dialogs can open and inclusively pop this
    // graph's "identity_document" page.
    SetIdentityDocumentContext(
        { navController.navigate("identity_document") },
        { navController.popBackStack("identity_document", true) },
        signDocsModel,
        false
    ) {
        // The start destination stays "profile"; other pages are reached only by navigating, so
        // the start page is always beneath them.
        NavHost(navController = navController, startDestination = "profile") {
            composable("profile") {
                // From the start page the document edited is the main user's; if mainUser is null,
                // docModel keeps the user it already had. Deleting the profile tears down in
                // order: stop the authorization service, remove stored app data, clear the user
                // model, start the splash activity in a new cleared task, finish this one.
                ProfilePage(
                    navigateToProfileInfo = {
                        userModel.setCurrentUser(it)
                        navController.navigate("profile_info")
                    },
                    navigateToAddProfile = onAddClick,
                    navigateToEditIdentityDoc = {
                        userModel.mainUser.value?.let { docModel.setCurrentUser(it.PatientId) }
                        docModel.setIdentityDocumentResultListener {
                            // On success the stack pops back to "profile" (not inclusive), leaving
                            // the start page on top. Any other status keeps the document page
                            // open.
                            if (it == ActionStatus.Success) navController.popBackStack("profile", false)
                        }
                        navController.navigate("identity_document")
                    },
                    onLogout = { showLogoutDialog = true },
                    onProfileDeleted = {
                        // The account is gone on the server: the app starts over from the launcher.
                        ServiceHelper.StopService(activity, AuthorizationCheckerService::class.java)
                        ApplicationDataManager.getInstance(activity).remove()
                        userModel.clear()
                        activity.startActivity(
                            Intent(activity, SplashActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        activity.finish()
                    },
                    onShowClinicConfirmationDialog = { selectUserModel.showUserAuthDialog(it) },
                    onShowPrivacyPolicy = { url ->
                        try {
                            // An exception from starting the view intent, for example when no app
                            // can open the URL, is swallowed, so the tap does nothing.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: Exception) {
                        }
                    }
                )
            }
            // Shows the user that the start page passed to setCurrentUser. navigateBack removes
            // only this page, while navigateToProfile pops everything above "profile".
            composable("profile_info") {
                // Here the document edited belongs to the patient id the page passes, and this
                // path sets no new result listener on docModel.
                ProfileInfoPage(
                    onShowDocument = {
                        docViewModel.openDocument(it)
                        navController.navigate("document")
                    },
                    onShowDeleteProfileDialog = { deleteFamilyMemberListener = it },
                    navigateBack = { navController.popBackStack("profile_info", true) },
                    navigateToProfile = { navController.popBackStack("profile", false) },
                    navigateToEditIdentityDoc = {
                        docModel.setCurrentUser(it)
                        navController.navigate("identity_document")
                    }
                )
            }
            // Reached from both the start page and the info page; which patient it edits is
            // whatever docModel's current user was set to before navigating.
            composable("identity_document") {
                IdentityDocumentPage()
            }
            // No page above navigates here; it is reached only through the requested-destination
            // jump.
            composable("dms_view") {
                DMSEdit()
            }
            // Shows the document handed to docViewModel.openDocument just before navigating here.
            composable("document") {
                PdfViewer()
            }
        }
    }
}
