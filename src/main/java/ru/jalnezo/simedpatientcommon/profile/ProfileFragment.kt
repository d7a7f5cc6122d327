/*
 * Hosts the profile section as a Compose navigation graph inside a Fragment, with the routes
 * profile, profile_info, profile_add and identity_document. onAttach fetches the activity-scoped
 * view models and the clinic id, so it must run before onCreateView, which uses the lateinit
 * models. The pages receive navigation lambdas and this fragment's methods as callbacks for
 * dialogs, logout, documents and the privacy link. ProfileNavigationModel supplies a route to open
 * on entry and is told whether the profile route is on top.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicBottomWaitingAuthenticationFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewerFragment
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver
import ru.jalnezo.simedpatientcommon.core.StartIntentAndFinishListener
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.custom.alertDialog.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.custom.alertDialog.CustomDialogListener
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.start.SplashActivity
import ru.jalnezo.simedpatientcommon.ui.Page
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * Content of the identity_document destination; the page looks up its own view models.
 */
private val identityDocumentDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    IdentityDocumentPage()
}

/**
 * The host activity must implement IFragmentChangingObserver, and for logOut also
 * StartIntentAndFinishListener.
 */
class ProfileFragment : Fragment() {
    private lateinit var mListener: IFragmentChangingObserver
    lateinit var userModel: UserDataViewModel
    lateinit var docModel: IdentityDocumentViewModel
    lateinit var navModel: ProfileNavigationModel
    private lateinit var docViewModel: DocumentViewModel
    /**
     * Loaded in onAttach and passed to the clinic confirmation sheet together with a user id.
     */
    private var clinicId = 0


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                val navController = rememberNavController()
                val startDestination by navModel.startDestination.collectAsState()


                val mainNavController = navController.currentBackStackEntryAsState()
                val context = LocalContext.current as ComponentActivity
                val model = viewModel<SignDocsViewModel>(context)
                // When startDestination holds any route other than profile, the graph navigates
                // there on top of profile and the model is told to reset the value. The effect
                // reruns whenever the value changes.
                LaunchedEffect(startDestination){
                    if(startDestination != "profile") {
                        navController.navigate(startDestination)
                        navModel.resetDestination()
                    }
                }
                // Reports, on every back stack change, whether profile is the top route. Before
                // the first entry exists the route is null, and this reports false.
                LaunchedEffect(mainNavController.value){
                    navModel.setIsOnStartPage(mainNavController.value?.destination?.route == "profile")
                }
                Page {
                    // Receives a navigate callback and a callback that pops identity_document
                    // inclusively, plus the activity-scoped SignDocsViewModel. The NavHost is its
                    // content.
                    SetIdentityDocumentContext(
                        { navController.navigate("identity_document") },
                        { navController.popBackStack("identity_document", true) },
                        model,
                        false
                    ) {
                        NavHost(navController = navController, startDestination = "profile") {
                            composable("profile") {
                                ProfilePage(
                                    navigateToProfileInfo = {
                                        userModel.setCurrentUser(it)
                                        navController.navigate("profile_info")
                                    },
                                    { navController.navigate("profile_add") },
                                    {
                                        // The cast throws if mainUser holds null. The main user
                                        // becomes docModel's current user, and a result listener
                                        // is set. On Success the listener pops back to profile and
                                        // keeps profile on the stack. IdentityDocumentPage clears
                                        // the listener when it leaves.
                                        docModel.setCurrentUser((userModel.mainUser.value as UserDataModel).PatientId)
                                        docModel.setIdentityDocumentResultListener {
                                            if (it == ActionStatus.Success) navController.popBackStack(
                                                "profile",
                                                false
                                            )
                                        }
                                        navController.navigate("identity_document")
                                    },
                                    ::onLogoutClickListener,
                                    ::logOut,
                                    ::showClinicConfirmationDialog,
                                    ::openPrivacyPolicy
                                )
                            }
                            composable("profile_info") {
                                ProfileInfoPage(
                                    ::onShowDocument,
                                    ::onDeleteFamilyMember,
                                    { navController.popBackStack("profile_info", false) },
                                    { navController.popBackStack("profile", false) },
                                ) {
                                    // This path sets the current user but no result listener,
                                    // unlike the profile route.
                                    docModel.setCurrentUser(it)
                                    navController.navigate("identity_document")
                                }
                            }
                            composable("profile_add") {
                                AddProfile({
                                    // The id returned by addFamilyMember opens the clinic
                                    // confirmation sheet before the add screen is popped.
                                    showClinicConfirmationDialog(userModel.addFamilyMember(it))

                                    navController.popBackStack()
                                }, false)
                            }
                            // This route must exist in the graph, or navigate("identity_document")
                            // throws. SetIdentityDocumentContext gets the navigate and pop
                            // callbacks above; the page itself is drawn here.
                            composable("identity_document", content = identityDocumentDestination)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "ProfileFragment"
    }

    /**
     * Throws RuntimeException when the context is not an IFragmentChangingObserver. The view
     * models come from the activity's store, so they are the same instances the composables get
     * with viewModel and the activity as owner.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IFragmentChangingObserver)
            mListener = context
        else
            throw RuntimeException("$context must implement IFragmentChangingObserver")
        userModel = ViewModelProvider(requireActivity()).get(UserDataViewModel::class.java)
        docModel = ViewModelProvider(requireActivity()).get(IdentityDocumentViewModel::class.java)
        docViewModel = ViewModelProvider(requireActivity()).get(DocumentViewModel::class.java)
        navModel = ViewModelProvider(requireActivity()).get(ProfileNavigationModel::class.java)

        clinicId = DataPathDefault.clinicIdLoadFromXml(context)

    }

    /**
     * Shows a confirmation dialog; only its OK button runs logOut.
     */
    fun onLogoutClickListener() {
        val logOutDialog: ConfirmationDialog = ConfirmationDialog.newInstance(
            "Выход из профиля",
            """После выхода из профиля работа в приложении будет невозможна.
Потребуется снова пройти процедуру регистрации.
Вы уверены, что хотите выйти из профиля"""
        )
        logOutDialog.setListenerOk { logOut() }
        logOutDialog.show(requireActivity().supportFragmentManager, "ConfirmationDialog")
    }

    /**
     * Stops the authorization checker service, removes the stored application data and clears
     * userModel, in that order, before switching to SplashActivity. ProfilePage also uses it as
     * its onProfileDeleted callback. Throws RuntimeException when the activity does not implement
     * StartIntentAndFinishListener, by which point the cleanup has already run.
     */
    fun logOut() {
        ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
        ApplicationDataManager.getInstance(context).remove()
        userModel.clear()
        if(activity is StartIntentAndFinishListener){
            (activity as StartIntentAndFinishListener)
                .startActivityFinish(SplashActivity::class.java)
        } else throw RuntimeException("Activity ${requireActivity().javaClass.simpleName} not implementation")

    }

    //документ
    fun onShowDocument(doc: ReceptionDocumentEntity) {
        // Opens the document in DocumentViewModel, asks navModel to remember profile_info, and
        // then has the host swap in PdfViewerFragment under this fragment's TAG.
        docViewModel.openDocument(doc)
        navModel.rememberDestination("profile_info")
        mListener.ChangeFragment(PdfViewerFragment.newInstance(true), TAG, true)
    }

    /**
     * The listener comes from the profile info page and runs only when the user confirms.
     */
    fun onDeleteFamilyMember(listener: CustomDialogListener) {
        val dialog = ConfirmationDialog.newInstance(
            "Исключение из профиля",
            "Вы действительно хотите исключить пациента из вашего профиля?"
        )
        dialog.setListenerOk(listener)
        dialog.show(requireActivity().supportFragmentManager, "ConfirmationDialog")
    }

    /**
     * showNow commits the sheet at once. It is tagged with this fragment's own tag, which is not
     * TAG and may be null.
     */
    fun showClinicConfirmationDialog(userId: Int) {
        ClinicBottomWaitingAuthenticationFragment.newInstance(clinicId, userId)
            .showNow(requireActivity().supportFragmentManager, tag)
    }

    /**
     * If no app can open the link, the exception thrown by startActivity is caught and ignored,
     * and the tap does nothing.
     */
    fun openPrivacyPolicy(url: String) {
        try {
            val urlDecoded = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, urlDecoded)
            startActivity(intent)
        } catch (_: Exception) {
        }
    }

}
