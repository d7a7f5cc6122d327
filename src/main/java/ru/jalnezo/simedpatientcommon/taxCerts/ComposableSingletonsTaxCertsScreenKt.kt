/*
 * Holds the composable lambdas for the tax-certificate section. The screen content builds a nested
 * navigation host that starts at the taxation list. From the list the user can open a request form
 * or a certificate viewer, and from the request form an identity-document editor. The list and
 * request pages share two view models owned by the activity, so the year and user picked on the
 * request page are already set when it pops back to the list. The identity-document and PDF-viewer
 * destinations reuse the lambdas stored in fields, which ignore the back-stack entry they receive.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

object ComposableSingletonsTaxCertsScreenKt {
    //RU: кэшированные лямбды для Destinations
    //EN: cached lambdas for Destinations
    @JvmField
    val identityDocumentDestination: @Composable ((AnimatedContentScope.(NavBackStackEntry) -> Unit)) = {
            _: NavBackStackEntry,
        ->
        IdentityDocumentPage()
    }

    @JvmField
    val pdfViewerDestination: @Composable ((AnimatedContentScope.(NavBackStackEntry) -> Unit)) = {
            _: NavBackStackEntry,
        ->
        PdfViewer()
    }

    /**
     * rememberNavController gives the nested graph its own back stack, which lasts only while this
     * content stays composed. Both view models use the activity as owner, so any screen asking for
     * them with the same activity gets the same instances.
     */
    @JvmField
    val taxCertsScreenContent: @Composable ((AnimatedContentScope.(NavBackStackEntry) -> Unit)) = {
            _: NavBackStackEntry,
        ->
        val activity = LocalContext.current as ComponentActivity
        val navController = rememberNavController()
        val taxationListViewModel: TaxationListViewModel = viewModel(activity)
        val userDataViewModel: UserDataViewModel = viewModel(activity)

        ExitAppBackHandler()
        NavHost(
            navController = navController,
            startDestination = TaxationListRoute
        ) {
            // Destinations
            animatedTransitionComposable<TaxationListRoute> {
                // Both callbacks push a route onto the nested controller, which leaves the list
                // below it on the back stack.
                TaxationListPage(
                    navigateToTaxationRequest = { navController.navigate(TaxationRequestRoute) },
                    navigateToDocViewer = { navController.navigate(TaxationCertViewRoute) })
            }
            animatedTransitionComposable<TaxationRequestRoute> {
                TaxationRequestPage(
                    navigateToEditIdentityDoc = { navController.navigate(TaxationIdentityDocRoute) },
                    navigateBack = { navController.popBackStack() },
                    onDone = { user, period ->
                        if (period > 0) {
                            taxationListViewModel.setYear(period)
                        }
                        if (user != null) {
                            userDataViewModel.setActiveUser(user.PatientId)
                            taxationListViewModel.setUser(user)
                        }
                        navController.popBackStack()
                    }
                )
            }
            animatedTransitionComposable<TaxationIdentityDocRoute> {
                // The entry is passed on, but the stored lambda discards it, so this destination
                // reads no navigation arguments.
                identityDocumentDestination(it)
            }
            animatedTransitionComposable<TaxationCertViewRoute> {
                pdfViewerDestination(it)
            }
        }
    }
}
