/*
 * Resets the email view model by calling reset when the enclosing DisposableEffect is disposed.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.DisposableEffectResult
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel

class UserEmailEditDispose(private val model: UserEmailViewModel) : DisposableEffectResult {
	override fun dispose() {
		model.reset()
	}
}
