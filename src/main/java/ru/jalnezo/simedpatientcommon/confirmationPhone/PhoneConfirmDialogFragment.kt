package ru.jalnezo.simedpatientcommon.confirmationPhone

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shown as a bottom sheet-style dialog. The mode is passed on to PhoneConfirmDialog.
 */
class PhoneConfirmDialogFragment() : DialogFragment() {

    // The mode and the phone are kept in the arguments, so the fragment that the system recreates
    // gets them back
    constructor(mode: PhoneConfirmDialogMode) : this() { arguments = Bundle().apply { putString("mode", mode.name) } }

    val mode: PhoneConfirmDialogMode get() = PhoneConfirmDialogMode.valueOf(requireArguments().getString("mode")!!)

    /**
     * Stays null until setPhone is called (a recreated dialog starts from the phone kept in the
     * arguments). The Compose content collects it, so a later setPhone recomposes the dialog.
     */
    private val _phone by lazy { MutableStateFlow(arguments?.getString("phone")) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A zero dim amount leaves the screen behind the dialog undimmed.
        dialog!!.window!!.setDimAmount(0f)
        dialog!!.window!!.attributes.gravity = Gravity.BOTTOM

        return ComposeView(context = requireContext()).apply {
            setContent {
                val phone by _phone.collectAsState()
                PhoneConfirmDialog(onDismiss = ::dismiss, phone = phone, mode = mode)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()

        // Hide the soft keyboard if a view in the activity still holds focus
        requireActivity().currentFocus?.let { view ->
            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Can be called before or after the view exists, because the flow keeps the latest value.
     */
    fun setPhone(phone: String) {
        this._phone.value = phone
        arguments?.putString("phone", phone)
    }
}
