/*
 * Base fragment that, when attached, requires its host activity to implement both IMainActivity
 * and IFragmentChangingObserver, and reads the clinic id from DataPathDefault. Subclasses then get
 * helpers to show the clinic authentication bottom sheet, switch to AddProfileFragment, or go
 * back. The helpers rely on the lateinit fields and on the clinic id, so onAttach must have run
 * before any of them is called.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.content.Context
import androidx.fragment.app.Fragment
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.IMainActivity
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicBottomWaitingAuthenticationFragment
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfileFragment

open class RecordBaseFragment : Fragment() {
    protected lateinit var mMainActivity: IMainActivity
    protected lateinit var mListener: IFragmentChangingObserver
    private var clinicId = 0
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that lacks either interface fails at once with a RuntimeException, rather than
        // later when a lateinit field is first read.
        mMainActivity = if (context is IMainActivity) {
            context
        } else {
            throw RuntimeException("$context must implement IMainActivity")
        }

        mListener = if (context is IFragmentChangingObserver) {
            context
        } else {
            throw RuntimeException("$context must implement IFragmentChangingObserver")
        }

        // Read again on every attach; showClinicConfirmationDialog passes it along with the
        // patient id.
        clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    }


    protected fun showClinicConfirmationDialog(patientId: Int) {
        val dialog =
            ClinicBottomWaitingAuthenticationFragment.newInstance(clinicId, patientId)
        dialog.show(requireActivity().supportFragmentManager, "ClinicBottomWaitingAuthenticationFragment")
    }

    protected fun navigateToAddProfile() {
        mListener.ChangeFragment(AddProfileFragment(), "AddProfile", true)
    }

    protected fun onBackPressed() {
        requireActivity().onBackPressed()
    }
}
