/*
 * Shows the add-profile form as a Compose page inside a fragment and handles what happens after it
 * is submitted. The form's callback adds the new family member through a view model scoped to the
 * hosting activity. It then shows the clinic authentication bottom sheet for the returned id and
 * finally pops this fragment off the back stack.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicBottomWaitingAuthenticationFragment
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.Page

class AddProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ComposeView(requireContext()).apply {
            setContent {
                // Scoped to the hosting activity so the user data is shared with other screens
                val viewModel = viewModel<UserDataViewModel>(LocalContext.current as ComponentActivity)
                Page {
                    AddProfile(
                        {
                            // The id that addFamilyMember returns is the only link between the new
                            // member and the clinic authentication dialog.
                            val id = viewModel.addFamilyMember(it)
                            showClinicConfirmationDialog(id)
                            parentFragmentManager.popBackStack()
                        },
                    )
                }
            }
        }
    }

    private fun showClinicConfirmationDialog(userId: Int) {
        val clinicId = DataPathDefault.clinicIdLoadFromXml(requireContext())
        val dialog = ClinicBottomWaitingAuthenticationFragment.newInstance(clinicId, userId)
        // showNow commits at once on the activity's fragment manager, so the dialog is attached
        // before popBackStack removes this fragment.
        dialog.showNow(requireActivity().supportFragmentManager, tag)
    }
}
