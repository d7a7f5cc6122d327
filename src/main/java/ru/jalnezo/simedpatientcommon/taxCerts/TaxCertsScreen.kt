/*
 * Registers the tax-certificate screen in a navigation graph and offers a way to navigate to it.
 * Its own destination has no transitions, while a generic helper builds destinations that slide
 * and fade horizontally. When the screen is shown, a view model tied to its back stack entry is
 * obtained and set up before the content is drawn.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable

/**
 * Pushes TaxationRoute, the route that TaxCertsScreen registers, using the caller's options.
 */
fun NavController.navigateToTaxation(navOptions: NavOptions) = this.navigate(TaxationRoute, navOptions)

// Destination for route T with horizontal slide + fade transitions
inline fun <reified T : Any> NavGraphBuilder.animatedTransitionComposable(
    noinline content: @Composable AnimatedContentScope.(backsStackEntry: NavBackStackEntry) -> Unit
) {
    // Forward entry starts half a width to the right (400 px wide starts at 200), and pop exit
    // leaves the same way; exit and pop enter use the library's default offset of minus half a
    // width, so a pop mirrors a push.
    return composable<T>(
        enterTransition = {
            slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn()
        },
        exitTransition = { slideOutHorizontally() + fadeOut() },
        popEnterTransition = { slideInHorizontally() + fadeIn() },
        popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() },
        sizeTransform = null,
        content = content,
    )
}

fun NavGraphBuilder.TaxCertsScreen() {
    // The view model is scoped to this back stack entry, built with empty arguments only when none
    // exists, and SetupObservableValues runs on each composition before the content.
    return composable<TaxationRoute>(
        enterTransition = null,
        exitTransition = null,
        popEnterTransition = null,
        popExitTransition = null,
        sizeTransform = null,
        content = {
            val viewModel = viewModel(it) { TaxCertsViewModel(args = InnerTaxationArgs("")) }
            viewModel.SetupObservableValues()
            ComposableSingletonsTaxCertsScreenKt.taxCertsScreenContent(this, it)
        }
    )
}
