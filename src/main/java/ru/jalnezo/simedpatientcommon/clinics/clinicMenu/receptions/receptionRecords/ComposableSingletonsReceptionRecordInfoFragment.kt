/*
 * Holds one shared navigation destination body that ignores its back-stack entry and shows the
 * identity document page with no arguments.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage

internal object `ComposableSingletons$ReceptionRecordInfoFragmentKt` {

    /**
     * The signature matches a navigation route's content lambda, so it can be passed straight in
     * as a destination.
     */
    internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = @Composable { _ ->
        IdentityDocumentPage()
    }
}
