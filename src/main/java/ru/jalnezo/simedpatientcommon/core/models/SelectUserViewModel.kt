/*
 * Keeps the picker's visibility and a one-shot selection callback in a ViewModel, so they survive
 * configuration changes. It also keeps a separate nullable flow for the authorization dialog,
 * which is independent of the picker.
 */
package ru.jalnezo.simedpatientcommon.core.models

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State of the patient picker shared by the screens of one activity. A screen asks for a patient
 * with showSelectUser and gets the chosen PatientId in its callback; the dialogs host
 * (UserSelectDialogs) shows the picker while isSelectUserShown is true and reports the choice with
 * onUserSelected. After a family member is added, showUserAuthDialog asks the host to offer the
 * member's authorization in the clinic.
 */
class SelectUserViewModel : ViewModel() {
    /**
     * Starts hidden, and only this class can change it; the host observes the read-only flow
     * below.
     */
    private val _isSelectUserShown = MutableStateFlow(false)
    private val _authDialogUserId = MutableStateFlow<Int?>(null)

    /** The callback of the pending request; only the latest request is served. */
    private var onSelected: ((Int) -> Unit)? = null

    val isSelectUserShown = _isSelectUserShown.asStateFlow()

    /** PatientId of the user whose clinic authorization is to be offered, or null. */
    val authDialogUserId = _authDialogUserId.asStateFlow()

    /**
     * Calling this again before a choice replaces the earlier callback, which is then never
     * invoked.
     */
    fun showSelectUser(onUserSelected: (Int) -> Unit) {
        onSelected = onUserSelected
        _isSelectUserShown.value = true
    }

    /** Called by the picker once the user with this PatientId is chosen; closes the picker. */
    fun onUserSelected(patientId: Int) {
        // The callback is copied before hideSelectUser clears it. It therefore runs after the
        // picker is closed, and it can call showSelectUser again without its new callback being
        // wiped.
        val callback = onSelected
        hideSelectUser()
        callback?.invoke(patientId)
    }

    /** Closes the picker without a choice; the pending callback is dropped. */
    fun hideSelectUser() {
        onSelected = null
        _isSelectUserShown.value = false
    }

    /**
     * StateFlow ignores equal values, so showing the same id twice does not re-emit unless
     * hideUserAuthDialog has reset it to null in between.
     */
    fun showUserAuthDialog(patientId: Int) {
        _authDialogUserId.value = patientId
    }

    fun hideUserAuthDialog() {
        _authDialogUserId.value = null
    }
}
