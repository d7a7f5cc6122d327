/*
 * Shows SetIdentityDocumentDialog as a bottom sheet and passes its two outcomes, hide and accept,
 * to the caller's callbacks, with each one followed by dismiss(). legalPersonMode goes to the
 * dialog as it is.
 */
package ru.jalnezo.simedpatientcommon.profile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.jalnezo.simedpatientcommon.profile.dialogs.SetIdentityDocumentDialog

class SetIdentityDocumentDialogFragment(
    private val legalPersonMode: Boolean = false,
    private val onAccept: () -> Unit,
    private val onDismiss: () -> Unit
) : BottomSheetDialogFragment() {

    // The system recreates the sheet without its callbacks, so that sheet closes at once
    constructor() : this(onAccept = {}, onDismiss = {})

    /**
     * TAG is an instance property, not a constant, so reading it needs an instance.
     */
    val TAG = "SetIdentityDocumentDialog"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A zero dim amount leaves the screen behind the sheet undimmed. The dialog already exists
        // here because DialogFragment creates it before onCreateView.
        dialog!!.window!!.setDimAmount(0f)
        return ComposeView(requireContext()).apply {
            setContent {
                // Each handler runs the caller's callback before dismiss(), so the callback runs
                // while the sheet is still open.
                SetIdentityDocumentDialog(
                    onHide = {
                        onDismiss()
                        dismiss()
                    },
                    onAccept = {
                        onAccept()
                        dismiss()
                    },
                    legalPersonMode = legalPersonMode
                )
            }
        }
    }

}
