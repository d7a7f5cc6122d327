/*
 * Shows the service-selection step of a record chain as a full-screen Compose card holding a
 * record header and a service page. When the page reports "next", the fragment passes its TAG to
 * the host activity, provided that activity implements IRecordChainListener. A clinic setting,
 * read while the view is built, decides whether the page lets the user skip choosing services.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

class ServiceSelectionFragment: RecordBaseFragment(), IRecordChainElement {

    /**
     * Stays null unless the host context implements IRecordChainListener, in which case success
     * reports are silently dropped.
     */
    private var mRecordChainListener: IRecordChainListener? = null

    companion object {
        /**
         * Sent as the tag in onRecordChainSuccess so the listener can tell which chain step
         * finished.
         */
        private const val TAG = "ServiceSelectionF"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Read once per onCreateView for the clinic id loaded from XML, so a changed setting
        // applies only when the view is next created.
        val allowRecordWithoutServices = SettingsManagerV2.getBooleanOption(
            requireContext(),
            DataPathDefault.clinicIdLoadFromXml(requireContext()),
            SettingType.AllowRecordWithoutServices,
            true
        )

        return ComposeView(requireContext()).apply {
            setContent {
                Card(
                    // Swallow clicks without a ripple so they don't reach views underneath
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { }
                        ),
                    colors = CardDefaults.cardColors(containerColor = Color.White)

                ) {
                    // Header actions are bound as method references to this fragment, so they act
                    // on its current state when invoked.
                    RecordHeader(
                        onShowClinicConfirmationDialog = ::showClinicConfirmationDialog,
                        navigateToAddProfile = ::navigateToAddProfile
                    )

                    // Skipping is offered only when the setting above allows recording without
                    // services; onNext reports this step as finished.
                    ServiceSelectionPage(
                        allowSkip = allowRecordWithoutServices,
                        onNavigateBack = ::onBackPressed,
                        onNext = {onRecordChainSuccess(TAG)}
                    )
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is picked up only here, so it is set from the moment of attach onward.
        if (context is IRecordChainListener) {
            mRecordChainListener = context
        }
    }

    override fun onRecordChainSuccess(tag: String) {
        // The safe call makes this a no-op when no listener was attached.
        mRecordChainListener?.onRecordChainSuccess(tag)
    }
}
