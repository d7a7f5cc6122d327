/*
 * Holds UI state shared between screens of the document-signing flow: flags that show the signing
 * and identity-document dialogs, a legal-person mode, and the id of the user whose identity
 * document is being edited. It also holds callbacks that one screen registers and another fires
 * through this ViewModel.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SignDocsViewModel(application: Application) : AndroidViewModel(application) {
    private val _continueSignDocs = MutableStateFlow(false)
    val continueSignDocs = _continueSignDocs.asStateFlow()

    private val _showSignDocsDialog = MutableStateFlow(false)
    val showSignDocsDialog = _showSignDocsDialog.asStateFlow()

    private val _showSetIdDialog = MutableStateFlow(false)
    val showSetIdDialog = _showSetIdDialog.asStateFlow()

    private val _legalPersonMode = MutableStateFlow(false)
    val legalPersonMode = _legalPersonMode.asStateFlow()

    /**
     * Holds one listener, so a new registration replaces the old one. It is kept private and
     * reached only through onSignRequest.
     */
    private val _onSignRequestListener = MutableStateFlow<(() -> Unit)?>(null)
    private val _onSetIdentityDocListener = MutableStateFlow<(() -> Unit)?>(null)
    val onSetIdentityDoc = _onSetIdentityDocListener.asStateFlow()

    private val _editUserId = MutableStateFlow<Int?>(null)
    val editUserId = _editUserId.asStateFlow()



    fun setContinueSignDocs(on: Boolean) {
        _continueSignDocs.value = on
    }

    /**
     * Mode and callback are stored before the show flag, so a collector reacting to show already
     * sees them set.
     */
    fun setShowSetIdDialog(show: Boolean, legalPersonMode: Boolean = false, onAccept: (() -> Unit)? = null) {
        _legalPersonMode.value = legalPersonMode
        _onSetIdentityDocListener.value = onAccept

        _showSetIdDialog.value = show
    }

    fun setShowSignDocsDialog(on: Boolean) {
        _showSignDocsDialog.value = on
    }

    fun onSignRequest() {
        // Does nothing if no listener has been registered.
        _onSignRequestListener.value?.invoke()
    }

    fun setOnSignRequestListener(listener: () -> Unit) {
        _onSignRequestListener.value = listener
    }

    fun setEditUserIdentityDoc(userId: Int?) {
        _editUserId.value = userId
    }

    fun unsetEditUserIdentityDoc() {
        // Writes 0 into editUserId, whereas setEditUserIdentityDoc can also write null.
        _editUserId.value = 0
    }
}
