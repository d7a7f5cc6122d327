/*
 * Shows the final confirmation step of booking a reception as a Compose screen inside a fragment.
 * A small navigation graph can leave for an identity document screen and return. onAttach fetches
 * four activity-scoped view models, so they are shared with the activity's other fragments and are
 * set before the composable content runs. Page callbacks lead back to fragment methods: payment
 * start launches an intent, and success passes clinic and patient identifiers to the records list
 * before switching to the receptions screen.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.IMainActivity
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecordsVMState
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.SetIdentityDocumentContext

class RecordConfirmationFragment : RecordBaseFragment(){

    /**
     * These lateinit models are set only in onAttach, so reading them before attach throws.
     */
    private lateinit var createRecordModel : CreateReceptionRecordViewModel
    private lateinit var receptionRecordModel : ReceptionRecordViewModel
    private lateinit var userModel : UserDataViewModel
    private lateinit var consentModel : UserConsentViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        return ComposeView(requireContext()).apply {
            setContent {
                val navController = rememberNavController()
                // Created outside NavHost, so both destinations and SetIdentityDocumentContext
                // share one instance instead of one per back stack entry.
                val signDocsModel: SignDocsViewModel = viewModel()
                // The first callback opens the identity document route. The second pops it
                // inclusively, which returns to "confirm".
                SetIdentityDocumentContext(
                    { navController.navigate("identity_document") },
                    { navController.popBackStack("identity_document", inclusive = true) },
                    signDocsModel,
                ) {
                    NavHost(navController, startDestination = "confirm") {
                        composable("confirm") {
                            Card(
                                // No-op click handler keeps touches from passing through the card
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = { },
                                    ),
                                colors = CardDefaults.cardColors(
                                    containerColor = Color.White,
                                ),
                            ) {


                                RecordHeader(
                                    selectUserEnabled = false,
                                    onShowClinicConfirmationDialog =this@RecordConfirmationFragment::showClinicConfirmationDialog ,
                                    navigateToAddProfile = this@RecordConfirmationFragment::navigateToAddProfile
                                )
                                // A successful payment is what triggers onRecordChainSuccess, the
                                // post-booking chain.
                                RecordConfirmationPage(
                                    onBack = this@RecordConfirmationFragment::onBackPressed,
                                    onSuccessPayment = this@RecordConfirmationFragment::onRecordChainSuccess,
                                    onPaymentStart = this@RecordConfirmationFragment::onPaymentStart,
                                    signDocsModel = signDocsModel,
                                )
                            }
                        }
                        composable("identity_document") {
                            SignMedIdentityDoc()
                        }
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host activity that does not implement IMainActivity makes attach fail with a
        // RuntimeException.
        if (context is IMainActivity) {
            mMainActivity = context
            // Scoping to the activity means these are the same instances other fragments of this
            // activity see, not fresh ones for this fragment.
            createRecordModel = ViewModelProvider(requireActivity()).get(CreateReceptionRecordViewModel::class.java)
            receptionRecordModel = ViewModelProvider(requireActivity()).get(ReceptionRecordViewModel::class.java)
            userModel = ViewModelProvider(requireActivity()).get(UserDataViewModel::class.java)
            consentModel = ViewModelProvider(requireActivity()).get(UserConsentViewModel::class.java)
        } else {
            throw RuntimeException("$context must implement IMainActivity")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Booking and consent state are cleared whenever the fragment detaches, on success or on
        // back. receptionRecordModel is not cleared here.
        createRecordModel.reset()
        consentModel.reset()
    }


    fun onRecordChainSuccess() {
        // Nothing happens if either the stored main activity or the current activity is null.
        mMainActivity?.let { main ->
            activity?.let { activity ->
                val receptionRecordsModel = ViewModelProvider(requireActivity()).get(ReceptionRecordsViewModel::class.java)
                // The state is set before startRecordsLoading, so the load runs with this state
                // already in place.
                receptionRecordsModel.setUserRecordsViewModelState(getViewModelState())
                receptionRecordsModel.startRecordsLoading(context)
                main.goToReceptionsFragment()
                // init is called last because getViewModelState has already read medorganizationId
                // and branchId from this model.
                receptionRecordModel.init()
            }
        }
    }

    /**
     * Each !! throws NullPointerException if medorganizationId, branchId or activeUser has no
     * value when the chain succeeds.
     */
    private fun getViewModelState():UserRecordsVMState {
        return UserRecordsVMState().apply {
            medorgId = receptionRecordModel.medorganizationId.value!!
            branchId = receptionRecordModel.branchId.value!!
            userId = userModel.activeUser.value!!.PatientId
            phone = userModel.getActiveUserPhone()
            barcode = userModel.getActiveUserBarcode()
        }
    }

    /**
     * The intent is started as given, and no activity result is handled in this class.
     */
    fun onPaymentStart(intent: Intent) {
        startActivity(intent)
    }

}
