/*
 * Exposes each step of the e-mail flow as its own StateFlow. Reading has loading and error flags,
 * the local check has a validity flag, and the upload has sending, success and a message text.
 * getUserEmail fills email. sendEmail validates synchronously, then uploads in a coroutine and
 * stores the address locally as unconfirmed. setEmailConfirmed flips the stored flag once the code
 * is accepted. resetErrors clears the messages before a new attempt, and reset returns every flow
 * to its initial value.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import android.util.Patterns

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.jalnezo.simedpatientcommon.core.api.requests.SendEmailRequest
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * The e-mail of a patient in the profile: reading the stored address, sending a new one to the
 * server (which mails a confirmation code) and marking it confirmed once the code is accepted.
 */
class UserEmailViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "UserEmailViewModel"

    private val _email = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _isError = MutableStateFlow(false)
    /**
     * Starts true, so no validation error is shown before the first attempt.
     */
    private val _isEmailValid = MutableStateFlow(true)
    private val _emailSendError = MutableStateFlow<String?>(null)
    private val _isSendSuccess = MutableStateFlow(false)
    private val _isSending = MutableStateFlow(false)

    val email = _email.asStateFlow()
    val isLoading = _isLoading.asStateFlow()
    val isError = _isError.asStateFlow()
    val isEmailValid = _isEmailValid.asStateFlow()
    val emailSendError = _emailSendError.asStateFlow()
    val isSendSuccess = _isSendSuccess.asStateFlow()
    val isSending = _isSending.asStateFlow()

    /**
     * Reads the address stored for the user in the local database.
     */
    fun getUserEmail(user: UserDataModel) {
        _isLoading.value = true
        _isError.value = false
        scope.launch {
            try {
                // Prefers the database row; if the patient is not stored there, it falls back to
                // the address carried in the passed model.
                _email.value = db.ReadPatient(user.PatientId)?.Email ?: user.Email
            } catch (e: Exception) {
                Log.e(TAG, "Unable to read e-mail: $e")
                _isError.value = true
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Checks the address and, when it is valid, sends it to the server. Returns whether the address
     * was accepted for sending (false leaves the field in edit mode).
     */
    fun sendEmail(user: UserDataModel, email: String?): Boolean {
        // A null address becomes empty and fails the check below. Surrounding spaces are removed
        // before both validation and upload.
        val address = email?.trim() ?: ""
        _isEmailValid.value = address.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(address).matches()
        if (!_isEmailValid.value) return false

        // Results of the previous attempt are cleared before the launch, so the UI sees only this
        // attempt's outcome.
        _emailSendError.value = null
        _isSendSuccess.value = false
        _isSending.value = true
        scope.launch {
            try {
                service.sendEmail(
                    SendEmailRequest(medorgId, getUserBarcode(user.PatientId), getMainUserPhone(), address)
                )
                // The address is kept unconfirmed until the code is entered.
                db.ReadPatient(user.PatientId)?.let {
                    it.Email = address
                    it.IsEmailConfirmed = false
                    // Time of sending in epoch milliseconds, stored with the unconfirmed address.
                    it.EmailCodeSentTime = System.currentTimeMillis()
                    db.EditPatient(it)
                }
                // email and isSendSuccess change only after the server accepted the request; on
                // any failure the previous address stays shown.
                _email.value = address
                _isSendSuccess.value = true
            } catch (e: HttpException) {
                // HttpException is caught before the general Exception, because it is a subclass.
                // Status 400 means the server rejected the address itself, and every other status
                // gets the retry message.
                _emailSendError.value = if (e.code() == 400) "Неверный адрес электронной почты"
                    else "Не удалось отправить e-mail. Попробуйте повторить позднее."
            } catch (e: Exception) {
                Log.e(TAG, "Unable to send e-mail: $e")
                _emailSendError.value = "Не удалось отправить e-mail. Попробуйте повторить позднее."
            } finally {
                _isSending.value = false
            }
        }
        // true only means the upload was started; the outcome arrives later through isSendSuccess
        // or emailSendError.
        return true
    }

    /** Stores that the user's address is confirmed (the code was accepted). */
    fun setEmailConfirmed(user: UserDataModel) {
        // Called directly rather than in scope.launch, so it runs on the caller's thread. If the
        // patient has no stored row, nothing happens.
        db.ReadPatient(user.PatientId)?.let {
            it.IsEmailConfirmed = true
            db.EditPatient(it)
        }
    }

    /**
     * isSendSuccess is left as is, so a finished send stays reported after the errors are cleared.
     */
    fun resetErrors() {
        _isEmailValid.value = true
        _emailSendError.value = null
        _isError.value = false
    }

    fun reset() {
        _email.value = null
        _isLoading.value = false
        _isSending.value = false
        _isSendSuccess.value = false
        resetErrors()
    }
}
