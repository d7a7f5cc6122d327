/*
 * Holds one shared composable lambda that emits no content, kept as a single instance for reuse.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$TextEditKt` {
    @Suppress("UNCHECKED_CAST")
    internal var emptyContent: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1372058481, false) { composer: Composer, changed: Int ->
            if ((changed and 11) == 2 && composer.skipping) {
                // Skips to the group end when the changed flags match and the composer allows
                // skipping.
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>
}
