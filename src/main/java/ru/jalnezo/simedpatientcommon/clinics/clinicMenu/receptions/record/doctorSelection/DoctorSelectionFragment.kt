/*
 * Runs the doctor step in three stages. onCreate reads the clinic and branch from the arguments
 * and pushes them into the activity's ReceptionRecordViewModel. onCreateView composes the header
 * and DoctorSelectionPage. Next goes through onRecordChainSuccess to the listener found in
 * onAttach. The Android lifecycle runs onAttach before onCreate and onCreateView, so the listener
 * and the ids are in place before the page can call back. The page gets the clinic id as it stands
 * after onCreate, so a clinic taken from the view model also reaches it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.content.Context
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
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.IRecordChainElement
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.IRecordChainListener
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordBaseFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordHeader

/**
 * The doctor (specialty) step of the record chain in a fragment: hosts DoctorSelectionPage and, on
 * Next, tells the host activity, which opens the next step (ReceptionFragments.getReceptionFragment).
 * The clinic and the optional branch come in the arguments and are stored in the activity-scoped
 * ReceptionRecordViewModel before the page reads it.
 */
class DoctorSelectionFragment : RecordBaseFragment(), IRecordChainElement {

    private var mRecordChainListener: IRecordChainListener? = null
    /**
     * 0 means no clinic. When the arguments hold none, onCreate replaces it with the view model's
     * clinic.
     */
    private var medorgId = 0
    private var branchId = 0

    companion object {
        /**
         * Passed with onRecordChainSuccess so the host can tell that the doctor step is the one
         * that finished.
         */
        private const val TAG = "DoctorSelectionFragment"
        private const val ARG_MEDORG_ID = "arg_medorg_id"
        private const val ARG_BRANCH_ID = "arg_branch_id"

        /**
         * medorgId 0 is used when no clinic is chosen.
         */
        @JvmStatic
        fun newInstance(medorgId: Int): DoctorSelectionFragment = newInstance(medorgId, 0)

        /**
         * branchId 0 or less leaves the branch to be chosen on the page.
         */
        @JvmStatic
        fun newInstance(medorgId: Int, branchId: Int): DoctorSelectionFragment =
            DoctorSelectionFragment().apply {
                // The ids go in the arguments rather than in fields, so onCreate can read them
                // back when the system re-creates the fragment.
                arguments = Bundle().apply {
                    putInt(ARG_MEDORG_ID, medorgId)
                    putInt(ARG_BRANCH_ID, branchId)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument and a missing bundle both give 0, the same as no clinic or no branch.
        medorgId = arguments?.getInt(ARG_MEDORG_ID, 0) ?: 0
        branchId = arguments?.getInt(ARG_BRANCH_ID, 0) ?: 0

        val model = ViewModelProvider(requireActivity()).get(ReceptionRecordViewModel::class.java)
        // The page reads the predefined values, so a chain started without them (after init())
        // gets ones holding only the clinic and the branch. setPredefinedValues runs init() first.
        if (model.predefinedValues == null) {
            val values = ReceptionRecordViewModel.PredefinedValues()
            values.medorgId = medorgId
            values.branchId = branchId
            model.setPredefinedValues(values)
        }
        // Comes after setPredefinedValues, which resets the model, so ids set earlier would be
        // lost. Example: arguments medorgId 7 and branchId 0 set the clinic to 7 and leave the
        // branch to the page. medorgId 0 keeps the clinic already in the model, or 0 if it has
        // none.
        if (medorgId > 0) model.setMedorganizationId(medorgId)
        else medorgId = model.medorganizationId.value ?: 0
        if (branchId > 0) model.setBranchId(branchId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                Card(
                    // Swallow clicks without a ripple so they don't reach views underneath
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { }
                        ),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    RecordHeader(
                        onShowClinicConfirmationDialog = ::showClinicConfirmationDialog,
                        navigateToAddProfile = ::navigateToAddProfile
                    )

                    // clinicId is read when the content is set, so it is the value as left by
                    // onCreate.
                    DoctorSelectionPage(
                        clinicId = medorgId,
                        onNext = { onRecordChainSuccess(TAG) },
                        onBack = ::onBackPressed
                    )
                }
            }
        }
    }

    /**
     * A host that does not implement IRecordChainListener leaves the field null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IRecordChainListener) {
            mRecordChainListener = context
        }
    }

    /**
     * Forwards to the host listener, which shows the next step of the chain; does nothing if the
     * host did not implement IRecordChainListener.
     */
    override fun onRecordChainSuccess(tag: String) {
        mRecordChainListener?.onRecordChainSuccess(tag)
    }
}
