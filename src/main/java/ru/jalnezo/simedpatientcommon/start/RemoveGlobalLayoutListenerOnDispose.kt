/*
 * Serves as the disposal result of a Compose DisposableEffect. When the effect leaves composition,
 * it removes the given global layout listener from the view's tree observer.
 */
package ru.jalnezo.simedpatientcommon.start

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class RemoveGlobalLayoutListenerOnDispose(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
): DisposableEffectResult {
    override fun dispose() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
