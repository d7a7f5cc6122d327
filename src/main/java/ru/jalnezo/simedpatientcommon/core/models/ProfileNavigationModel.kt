/*
 * Holds navigation state for the profile area: a start destination that can be remembered and
 * reset to "profile", and a flag saying whether the start page is showing.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProfileNavigationModel(application: Application) : AndroidViewModel(application) {

    fun rememberDestination(dest: String) { _startDestination.value = dest }
    fun resetDestination() { _startDestination.value = "profile" }
    private var _startDestination = MutableStateFlow("profile")
    val startDestination = _startDestination.asStateFlow()

    fun setIsOnStartPage(on: Boolean) { _isStartPage.value = on }
    /**
     * Returns the current value rather than a flow, so callers get a snapshot and no updates.
     */
    fun isOnStartPage() = _isStartPage.value
    private var _isStartPage = MutableStateFlow(true)

    private val TAG = "ProfileNavigationModel"
}
