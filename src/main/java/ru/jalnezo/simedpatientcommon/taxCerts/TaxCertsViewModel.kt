/*
 * A per-screen view model that forwards a notification's certificate guid to the activity-scoped
 * certificates list when the tax screen composes.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * State of one visit to the tax screen: the arguments it was opened with.
 */
class TaxCertsViewModel(val args: InnerTaxationArgs) : ViewModel() {

    /** Hands the opening arguments to the activity's certificates list once per visit. */
    @Composable
    fun SetupObservableValues() {
        val activity = LocalContext.current as ComponentActivity
        // viewModel(activity) scopes the list model to the activity, so this is the same instance
        // every other composable asking through that activity gets.
        val listModel: TaxationListViewModel = viewModel(activity)
        LaunchedEffect(args) {
            // A blank guid, whether empty or only spaces, leaves the list's current certificate as
            // it is.
            if (args.certGuid.isNotBlank()) listModel.setCurrentCert(args.certGuid)
        }
    }
}
