/*
 * Works like the single-visit host, but opens on the list. On first creation it clears the visit
 * selected in the shared EMRViewModel, then shows the Compose EMR page. When that page hands over
 * a received document, it asks the host activity to push the PDF viewer on top.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver

/**
 * Legacy host of the EMR page (push type 3): the visits of the active patient with their medical
 * documents. A received document opens in [PdfViewerFragment], which takes it from [EMRViewModel].
 */
class EMRListFragment : Fragment() {

    private lateinit var mListener: IFragmentChangingObserver

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement IFragmentChangingObserver, or the cast throws.
        mListener = context as IFragmentChangingObserver
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The list opens without a visit chosen.
        if (savedInstanceState == null)
            ViewModelProvider(requireActivity())[EMRViewModel::class.java].setSelectedRecord(null)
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
        private const val TAG = "EMRListFragment"

        @JvmStatic
        fun newInstance(): EMRListFragment = EMRListFragment()
    }
}
