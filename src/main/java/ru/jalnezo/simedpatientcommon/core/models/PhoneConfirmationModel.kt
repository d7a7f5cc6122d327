/*
 * Holds the state for screens that confirm an action by a code sent to a phone: deleting the
 * profile, signing a document, resetting a password and registering a phone. Each action is a pair
 * of calls, first a request that asks the server for a code, then a confirm that sends back the
 * code the user typed. Results are published as StateFlows, with LiveData copies, and all pairs
 * share one code, error, success flag and block timer. A request resets the per-attempt state and
 * starts the 30-second block before its network call. The confirm then sets the success flag or an
 * error message.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmDeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentRequest
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.PhoneValidationMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

class PhoneConfirmationModel(application: Application) : BaseViewModel(application) {
    /**
     * Message for the user, where null means no error. Every failed request or confirm sets it,
     * and clearError, reset and confirmSignDocument clear it.
     */
    private val _codeError = MutableStateFlow<String?>(null)
    val codeError = _codeError.asStateFlow()

    /**
     * Holds response.code from the latest request call and is cleared by reset.
     */
    private val _code = MutableStateFlow<String?>(null)
    val code = _code.asStateFlow()

    /**
     * Turns true only when a confirm call succeeds and returns to false on reset.
     */
    private val _isSuccess = MutableStateFlow<Boolean>(false)
    val isSuccess = _isSuccess.asStateFlow()

    /**
     * Seconds left before a new code may be requested, where 0 means not blocked; the timer drives
     * it, and resetAll(true) and a successful confirmResetPassword force it to 0.
     */
    private val _blockSecs: MutableStateFlow<Int> =
        MutableStateFlow(0)
    val requestBlockedSecs = _blockSecs.asStateFlow()
    /**
     * The LiveData copies follow the same flows, so observers of either form see the same values.
     */
    val requestBlockedSecsLD = _blockSecs.asLiveData()

    private val _password = MutableStateFlow<String?>(null)
    val password = _password.asStateFlow()
    val passwordLD = _password.asLiveData()

    /**
     * Only requestResetPassword sets this true, and only on a successful response; that call
     * clears it at its start, and resetAll clears it too.
     */
    private val _isPasswordSent = MutableStateFlow(false)

    private val _phone = MutableStateFlow<String?>(null)
    val phone = _phone.asStateFlow()
    val phoneLD = _phone.asLiveData()
    private val _isPhoneConfirmed = MutableStateFlow(false)
    val isPhoneConfirmed = _isPhoneConfirmed.asStateFlow()
    val isPhoneConfirmedLD = _isPhoneConfirmed.asLiveData()

    /**
     * Filled from response.accountExist in confirmRegisterPhone.
     */
    private val _isAccountExists = MutableStateFlow<Boolean>(false)
    /**
     * Read once when the model is built, from the PhoneValidationMode setting for medorgId with a
     * default of 1, so later changes to the setting are not seen by this instance.
     */
    private val smsMode: Boolean = SettingsManagerV2.getIntOption(application, this.medorgId, SettingType.PhoneValidationMode, 1) == PhoneValidationMode.SMS.mode


    // Counts down the 30 seconds during which a new code can't be requested
    private val timer = object : CountDownTimer(30000L, 1000L) {
        // onTick divides with truncation, so for example 1500 ms left shows 1 and it never reports
        // 0 itself; onFinish sets the final 0.
        override fun onFinish() {
            _blockSecs.value = 0
        }

        override fun onTick(millisUntilFinished: Long) {
            _blockSecs.value = (millisUntilFinished / 1000).toInt()
        }
    }

    val isSuccessLD = _isSuccess.asLiveData()
    val isPasswordSentLD = _isPasswordSent.asLiveData()
    /**
     * Returns the mutable flow typed as StateFlow, so callers can read and collect it but not
     * assign it.
     */
    fun isPasswordSent(): StateFlow<Boolean> = _isPasswordSent
    fun isSMSMode(): Boolean {
        return smsMode
    }
    fun isAccountExists(): Boolean {
        return _isAccountExists.value
    }
    fun clearError() {
        _codeError.value = null
    }

    /**
     * Clears only per-attempt state and keeps phone, password, confirmation flags and the running
     * timer; every request method calls it first.
     */
    fun reset() {
        _isSuccess.value = false
        _code.value = null
        _codeError.value = null


    }


    /**
     * Forgets the phone, password and confirmation. With stopTimer the 30-second block on a new
     * code request is lifted as well.
     */
    fun setPhone(phone: String?) {
        _phone.value = phone
    }

    @JvmOverloads
    fun resetAll(stopTimer: Boolean = false) {
        _password.value = null
        _phone.value = null
        _isPasswordSent.value = false
        _isPhoneConfirmed.value = false
        reset()
        // Without stopTimer the countdown continues, so resetting the form does not lift the block
        // on a new request.
        if (stopTimer) {
            timer.cancel()
            _blockSecs.value = 0
        }
    }
    /**
     * The timer starts before the network call, so the block applies even when the request then
     * fails.
     */
    fun requestDeleteProfile() {
        reset()
        timer.start()
        scope.launch {
            try {
                val response = service.deleteUserRequest(
                    DeleteUserRequest(medorgId, db.mainUser.Phone, getUserBarcode(db.mainUser.PatientId))
                )
                // The code is stored even when success is false.
                _code.value = response.code
                if (!response.success)
                    _codeError.value = "Неизвестная ошибка"
            } catch (ex: Exception) {
                _codeError.value =
                    getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error) + ": " + ex.message


            }
        }
    }

    /**
     * Success depends only on the call not throwing, and the response is not read. A 401 or 403
     * means a wrong code, while any other failure gives the unknown-error text.
     */
    fun confirmDeleteProfile(code: String) {
        scope.launch {
            try {
                service.deleteUserConfirm(
                    ConfirmDeleteUserRequest(medorgId, db.mainUser.Phone, getUserBarcode(db.mainUser.PatientId), code)
                )
                _isSuccess.value = true
            } catch (ex: HttpException) {
                if (ex.code() == 403 || ex.code() == 401)
                    _codeError.value =
                        getApplication<Application>().getString(R.string.confirmation_code_error)
                else {
                    _codeError.value = getApplication<Application>().getString(R.string.unknown_error)
                }
            } catch (ex: Exception) {
                _codeError.value = getApplication<Application>().getString(R.string.unknown_error)
            }
        }
    }
    fun requestSignDocument(){
        val keyForPhoneConfirmation =
        getApplication<Application>().getString(R.string.keyForPhoneConfirmation)
        // The token is the MD5 of the phone joined with the confirmation key
        val token = Decode.MD5(db.mainUser.Phone + keyForPhoneConfirmation)
        // reset runs after the token is built and before the timer starts, so a new attempt begins
        // without the previous code or error.
        reset()
        timer.start()
        scope.launch {
            try {
                    val response = service.requestSignDocumentConfirmationCode(
                        SignDocumentRequest(medorgId, db.mainUser.Phone, token)
                    )
                    _code.value = response.code
                    // A false success gives the plain message, while an exception appends its
                    // text, as in "<message>: timeout".
                    if (!response.success)
                        _codeError.value =
                            getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error)

            } catch (ex: Exception) {
                _codeError.value =
                    getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error) + ": " + ex.message

            }
        }

    }

    /**
     * Clears the error before sending, so a previous wrong-code message goes away while the call
     * runs. It does not call reset, so the stored code and the timer are untouched.
     */
    fun confirmSignDocument(code: String){
        _codeError.value = null
            scope.launch {
                        try {
                            val response = service.sendSignDocumentConfirmationCode(
                                SignDocumentConfirmationRequest(
                                    medorgId, db.mainUser.Phone, code
                                )
                            )
                            if (response.success)
                                _isSuccess.value = true
                            else
                            _codeError.value =
                            getApplication<Application>().getString(R.string.confirmation_code_error)

                        } catch (ex: Exception) {
                            // The exception text is shown as is, with no localized prefix, unlike
                            // in the request methods.
                            _codeError.value =ex.message

                        }


                }
    }
    /**
     * Works on the given phone instead of db.mainUser.Phone, both for the token and in the
     * request, and also sends phone_prefix_for_token as phonePrefix.
     */
    fun requestResetPassword(phone: String) {
        val keyForPhoneConfirmation =
            getApplication<Application>().getString(R.string.keyForPhoneConfirmation)
        val token = Decode.MD5(phone + keyForPhoneConfirmation)
        reset()
        timer.start()
        // Set false before the call, so observers see false until this request succeeds.
        _isPasswordSent.value = false
        scope.launch {
            try {
                val response = service.resetPasswordRequest(
                    ForgotPasswordRequest(medorgId, phone, token, phonePrefix =  getApplication<Application>().getString(R.string.phone_prefix_for_token))
                )
                _code.value = response.code
                if (!response.success)
                    _codeError.value =
                        getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error)
                else {
                    _isPasswordSent.value=true
                }
            } catch (ex: Exception) {
                _codeError.value =
                    getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error) + ": " + ex.message

            }
        }
    }

    fun confirmResetPassword(phone: String, code: String) {
        scope.launch {
            try {
                val prefix = getApplication<Application>().getString(R.string.phone_prefix_for_token)
                val response = service.resetPasswordConfirm(
                    ConfirmForgotPasswordRequest(medorgId, phone = phone, code = code, token = prefix)
                )
                if (response.success) {
                    _isSuccess.value = true
                    // The new password comes back in the response and is published through
                    // password.
                    _password.value = response.password

                    // The block is lifted at once after a successful reset, so the next request
                    // needs no wait.
                    timer.cancel()
                    _blockSecs.value = 0
                } else
                    _codeError.value =
                        getApplication<Application>().getString(R.string.confirmation_code_error)
            } catch (ex: Exception) {
                _codeError.value = ex.message


            }
        }
    }

    /**
     * Unlike the other request methods, response.success is not checked here, so only an exception
     * sets an error.
     */
    fun requestRegisterPhone(phone: String) {
        val keyForPhoneConfirmation =
            getApplication<Application>().getString(R.string.keyForPhoneConfirmation)
        val token = Decode.MD5(phone + keyForPhoneConfirmation)
        reset()
        timer.start()
        scope.launch {
            try {
                val response = service.registerPhoneRequest(
                    PhoneConfirmationRequest(medorgId, phone, token)
                )
                _code.value = response.code
            } catch (ex: Exception) {
                _codeError.value =
                    getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error) + ": " + ex.message

            }
        }
    }

    /**
     * On success the phone is marked confirmed, account existence and password come from the
     * response, and phone is replaced by the value the server returns.
     */
    fun confirmRegisterPhone(phone: String, code: String) {
        scope.launch {
            try {
                val response = service.registerPhoneConfirm(
                    CodeConfirmationRequest(medorgId = this@PhoneConfirmationModel.medorgId, code = code, phone = phone, phonePrefix = getApplication<Application>().getString(R.string.phone_prefix_for_token))
                )
                _isSuccess.value = true
                _isPhoneConfirmed.value = true
                _isAccountExists.value=response.accountExist
                _password.value =
                    response.password_test
                _phone.value = response.phone

            } catch (ex: HttpException) {
                // Only 401 counts as a wrong code here, whereas confirmDeleteProfile also accepts
                // 403.
                if (ex.code() == 401)
                    _codeError.value =
                        getApplication<Application>().getString(R.string.confirmation_code_error)
                else {
                    _codeError.value = getApplication<Application>().getString(R.string.unknown_error)
                }

            } catch (ex: Exception) {
                    _codeError.value = ex.message
                }
        }
        }
    }
