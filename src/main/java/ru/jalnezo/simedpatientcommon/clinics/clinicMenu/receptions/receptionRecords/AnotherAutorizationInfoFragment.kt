/*
 * A bottom sheet whose buttons either dismiss it, or open the store entry of the app named by
 * CONFERENCE_APP and then dismiss. All of its work happens in click listeners set when the view is
 * created.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.jalnezo.simedpatientcommon.databinding.FragmentAnotherAutorizationInfoBinding

/**
 * Bottom sheet shown when the online visit's app (TrueConf) cannot open its link: "continue"
 * leads to the app's store page, "close" dismisses it.
 */
class AnotherAutorizationInfoFragment : BottomSheetDialogFragment() {

    /**
     * Kept nullable and cleared in onDestroyView, so the sheet holds no views after they are
     * destroyed.
     */
    private var _binding: FragmentAnotherAutorizationInfoBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentAnotherAutorizationInfoBinding.inflate(inflater, container, false)
        _binding = binding
        binding.ivClose.setOnClickListener { dismiss() }
        binding.bClose.setOnClickListener { dismiss() }
        binding.bNext.setOnClickListener {
            // The store is opened before dismiss(), while the fragment is still attached and can
            // start activities.
            openStore()
            dismiss()
        }
        return binding.root
    }

    private fun openStore() {
        // The market scheme is tried first; with no store app, the store's web page is opened. If
        // nothing handles that either, the tap only dismisses the sheet.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$CONFERENCE_APP")))
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$CONFERENCE_APP"))
                )
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        /** The app of "trueconf" online visits. */
        const val CONFERENCE_APP = "com.trueconf.videochat"
    }
}
