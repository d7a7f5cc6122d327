/*
 * Shows the user-selection list as Compose UI inside a bottom sheet dialog. onAttach runs first.
 * It takes the host activity as the IFragmentChangingObserver, gets the activity-scoped
 * UserDataViewModel and loads the clinic id. onCreateView then builds a ComposeView whose
 * SelectUserDialog calls back into this fragment to add a profile through the listener, to
 * dismiss, or to open the clinic confirmation sheet. setNextFragment must be called before the
 * content composes for its value to reach the dialog.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicBottomWaitingAuthenticationFragment
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectUserDialog
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfileFragment
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

/**
 * Both flags are passed unchanged to SelectUserDialog.
 */
class SelectUserFragment(
    private var mainUserMode:Boolean = false,
    private var showCheckMark:Boolean = false
) : BottomSheetDialogFragment() {
    internal lateinit var mListener: IFragmentChangingObserver
    private lateinit var userModel: UserDataViewModel
    /**
     * Stays null unless setNextFragment is called; it is handed to the dialog as is.
     */
    private var nextFragment:NextFragment? = null
    /**
     * Remains 0 until onAttach loads it from DataPathDefault.
     */
    private var clinicId:Int = 0

    companion object {
        private const val TAG = "UserSelectFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A zero dim amount leaves the screen behind the sheet undarkened; the dialog and its
        // window must both be non-null at this point.
        dialog!!.window!!.setDimAmount(0.0f)

        return ComposeView(requireContext()).apply {
            setContent {
                SelectUserDialog(
                    mainUserMode = mainUserMode,
                    showCheckMark = showCheckMark,
                    navigateToAddProfile = {
                        mListener.ChangeFragment(AddProfileFragment(), TAG, true)
                    },
                    onDismiss = ::dismiss,
                    onShowClinicConfirmationDialog = ::showClinicConfirmationDialog,
                    nextFragment = nextFragment
                )
            }
        }
    }

    /**
     * Uses the clinicId loaded in onAttach together with the patient id from the dialog, and shows
     * the sheet on the activity's fragment manager.
     */
    internal fun showClinicConfirmationDialog(waitingPatientId: Int) {
        val dialogFragment = ClinicBottomWaitingAuthenticationFragment.newInstance(clinicId, waitingPatientId)
        dialogFragment.show(requireActivity().supportFragmentManager, "ClinicBottomWaitingAuthenticationFragment")
    }

    override fun onAttach(context: Context) {
    super.onAttach(context)
    // Any host that does not implement IFragmentChangingObserver fails attachment, so mListener is
    // always set once attach succeeds.
    if (context is IFragmentChangingObserver) {
        mListener = context
        val activity = requireActivity()
        // Scoping the view model to the activity shares one UserDataViewModel instance with other
        // fragments of that activity.
        userModel = ViewModelProvider(activity as ViewModelStoreOwner)
            .get(UserDataViewModel::class.java)
        clinicId = DataPathDefault.clinicIdLoadFromXml(context)

    } else {
        throw RuntimeException("$context must implement IFragmentChangingObserver")
    }
}

    fun setNextFragment(fragment: NextFragment){
        this.nextFragment = fragment
    }

}
