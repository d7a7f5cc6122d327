/*
 * Shows the Compose AddProblemDialog inside a DialogFragment and closes the fragment on both
 * cancel and success. On success, the new problem's id goes to the listener from setListener
 * before the dialog is dismissed. When the fragment detaches, it hides the soft keyboard from
 * whichever activity view currently has focus.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment

class AddProblemDialogFragment : DialogFragment() {

    interface IProblemDialogCreationCallback {
        fun onProblemCreated(id: Long)
    }

    private var onSuccessListener: IProblemDialogCreationCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialog = dialog
        // Both non-null assertions throw if the fragment has no dialog or window, so it must be
        // shown as a dialog.
        val window = dialog!!.window
        window!!.setDimAmount(0.0f) // чтобы не затемнять основной экран
        val context = requireContext()
        return ComposeView(context).apply {
            setContent {
                AddProblemDialog(
                    { dismiss() },
                    { id ->
                        onSuccessListener?.onProblemCreated(id)
                        dismiss()
                    },
                )
            }
        }
    }

    fun setListener(listener: IProblemDialogCreationCallback) {
        onSuccessListener = listener
    }

    override fun onDetach() {
        //hide keyboard
        val editedTextView = requireActivity().currentFocus
        if (editedTextView != null) {
            // If the service is not an InputMethodManager, the cast gives null and the keyboard is
            // left alone.
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(editedTextView.windowToken, 0)
        }
        super.onDetach()
    }
}
