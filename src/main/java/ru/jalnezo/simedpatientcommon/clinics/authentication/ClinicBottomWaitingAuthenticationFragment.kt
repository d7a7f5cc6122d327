/*
 * Hosts ClinicAuthorizationWaiting in a bottom sheet. newInstance packs the clinic and patient ids
 * into the arguments, onCreate unpacks them, and onCreateView looks up the phone and builds a
 * ComposeView. Both authorization success and the close button dismiss the sheet, allowing state
 * loss, so a dismissal after the state has been saved does not throw.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.jalnezo.simedpatientcommon.authorization.accountManager.ClinicAuthorizationWaiting
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

/**
 * Bottom sheet that waits for the clinic to identify a family member (or another patient of the
 * account): it sends the clinic authorization request, shows the clinic's messages and closes
 * itself once the patient has a card in the clinic.
 */
class ClinicBottomWaitingAuthenticationFragment : BottomSheetDialogFragment() {

    private var clinicId = 0
    /**
     * Stays -1 when no patient id argument was supplied; without any arguments at all, both fields
     * keep these values.
     */
    private var patientId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            clinicId = it.getInt(ARG_CLINIC_ID)
            patientId = it.getInt(ARG_PATIENT_ID, -1)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val database = ApplicationDataManager.getInstance(requireContext()).database
        // Family members share the main user's phone.
        val phone = database.ReadPatient(patientId)?.Phone ?: database.mainUser?.Phone ?: ""
        return ComposeView(requireContext()).apply {
            // Disposing with the view tree lifecycle ties the composition, and with it the
            // broadcast receiver registered inside ClinicAuthorizationWaiting, to this fragment's
            // view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ClinicAuthorizationWaiting(
                    clinicId = clinicId,
                    patientId = patientId,
                    phone = phone,
                    onAuthorized = { dismissAllowingStateLoss() }
                ) {
                    PrimaryButton(text = "Закрыть", modifier = Modifier.fillMaxWidth()) {
                        dismissAllowingStateLoss()
                    }
                }
            }
        }
    }

    companion object {
        private const val ARG_CLINIC_ID = "arg_clinicId"
        private const val ARG_PATIENT_ID = "arg_patient_id"

        @JvmStatic
        fun newInstance(clinicId: Int, patientId: Int): ClinicBottomWaitingAuthenticationFragment =
            ClinicBottomWaitingAuthenticationFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_CLINIC_ID, clinicId)
                    putInt(ARG_PATIENT_ID, patientId)
                }
            }
    }
}
