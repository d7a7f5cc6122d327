/*
 * Shows a payment bottom sheet whose content is a Compose PaymentDialog and forwards its actions.
 * Starting payment goes to the status listener, order payment launches an intent from the
 * activity-scoped UserConsentViewModel, and cancel dismisses the sheet. onAttach must run before
 * showOrderPayment, since it fetches that view model. Any dismissal reports a payment error unless
 * onCancel passed false.
 */
package ru.jalnezo.simedpatientcommon.clinics

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver
import ru.jalnezo.simedpatientcommon.core.models.PaymentStatusListener
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel

class PaymentDialogFragment : BottomSheetDialogFragment() {
    private lateinit var consentModel: UserConsentViewModel
    private lateinit var mListener : IFragmentChangingObserver
    private var paymentStatusListener: PaymentStatusListener? = null



    /**
     * Starts true so a swipe or outside tap, which never calls onCancel, still counts as a
     * cancellation in onDismiss.
     */
    private var isCancelled = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val dialog = dialog
        val window: Window = dialog!!.window!!
        window.setDimAmount(0.0f)



        return ComposeView(requireContext()).apply {
            setContent {
                PaymentDialog(
                    onCancel = { isCancel ->
                        isCancelled = isCancel
                        dismiss()
                    },
                    showOrderPayment = { showOrderPayment() },
                    startPayment = {
                        paymentStatusListener?.onPaymentStart()
                    }
                )
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (isCancelled)
            paymentStatusListener?.onPaymentError("Отменено")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        consentModel = ViewModelProvider(requireActivity()).get(UserConsentViewModel::class.java)
        // Throws ClassCastException if the host does not implement IFragmentChangingObserver.
        mListener = context as IFragmentChangingObserver
    }

    fun showOrderPayment() {
        // Does nothing when the view model returns no intent.
        consentModel.getPaymentIntent()?.let { startActivity(it) }
    }

    /**
     * Set before the sheet is shown; until then start and cancel events are dropped.
     */
    fun setPaymentStatusListener(listener: PaymentStatusListener) {
        paymentStatusListener = listener
    }

}
