/*
 * Puts the Compose EMR page into a fragment stack. The page works on the activity-scoped view
 * models and has already published the received document before it calls back. This fragment then
 * asks the host activity to push the PDF viewer. It leaves the selected visit untouched, so
 * whatever visit the caller chose is what shows.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver

/**
 * Legacy host of the EMR page opened from a visit: it shows the visit selected in the
 * activity's [EMRViewModel] (set by the caller), and a received document opens in
 * [PdfViewerFragment].
 */
class EMRFragment : Fragment() {

    /**
     * Set in onAttach, which runs before onCreateView, so the page's callback always finds it set.
     */
    private lateinit var mListener: IFragmentChangingObserver

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement IFragmentChangingObserver, or the cast throws.
        mListener = context as IFragmentChangingObserver
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                EMRPage(onShowDocument = {
                    mListener.ChangeFragment(PdfViewerFragment.newInstance(false), TAG, true)
                })
            }
        }
    }

    companion object {
        private const val TAG = "EMRFragment"

        @JvmStatic
        fun newInstance(): EMRFragment = EMRFragment()
    }
}
