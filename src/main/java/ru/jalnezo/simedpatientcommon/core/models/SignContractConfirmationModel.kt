/*
 * Drives a two-step confirmation for signing a contract. requestSignContractConfirmationCode asks
 * the server for a code tied to the main user's phone and starts a 60-second resend countdown.
 * sendCode then submits the code the user typed. Results reach observers through LiveData and
 * StateFlow fields written from an IO coroutine scope, and reset clears them before each new
 * request.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.os.CountDownTimer
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentRequest
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager

class SignContractConfirmationModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "SignContractModel"
    /**
     * Both requests run on this scope with the IO dispatcher. It is built here rather than taken
     * from viewModelScope, so nothing in this class cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service = ApiClient.getService(application)
    /**
     * Read once at construction and sent with both the code request and the code submission.
     */
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(application)

    private val _isDebug = MutableLiveData(false)
    /**
     * JvmName forces the Java getter name getIsDebug instead of the isDebug name Kotlin would give
     * an is-prefixed property.
     */
    val isDebug: LiveData<Boolean> @JvmName("getIsDebug") get() = _isDebug

    private val _code = MutableLiveData<String?>(null)
    val code: LiveData<String?> get() = _code

    /**
     * Null means no verdict yet. True means the server rejected the code or the call threw, and
     * false means it was accepted.
     */
    private val _codeError = MutableLiveData<Boolean?>(null)
    val isCodeError: LiveData<Boolean?> @JvmName("getIsCodeError") get() = _codeError

    private val _codeReady = MutableStateFlow(false)
    val isCodeReady: StateFlow<Boolean> = _codeReady.asStateFlow()

    private val _codeConfirmed = MutableStateFlow(false)
    val isCodeConfirmed: StateFlow<Boolean> = _codeConfirmed.asStateFlow()

    private val _blockSecs = MutableStateFlow(0)
    val requestBlockedSecs: StateFlow<Int> = _blockSecs.asStateFlow()

    private val _requestError = MutableStateFlow<String?>(null)
    val requestError: StateFlow<String?> = _requestError.asStateFlow()

    // Counts down the seconds until a new code may be requested
    private val timer = object : CountDownTimer(60_000, 1_000) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors, so 42_500 ms left shows 42 seconds.
            _blockSecs.value = (millisUntilFinished / 1000).toInt()
        }

        override fun onFinish() {
            _blockSecs.value = 0
        }
    }

    /**
     * StateFlows change at once, but the LiveData fields are posted and update later on the main
     * thread, so this can be called from any thread.
     */
    fun reset() {
        _codeReady.value = false
        _codeConfirmed.value = false
        _requestError.value = null

        _code.postValue(null)
        _codeError.postValue(null)
        _isDebug.postValue(false)
    }

    fun requestSignContractConfirmationCode() {
        val userManager = UserDataManager.getInstance(getApplication())
        val phone = userManager.mainUser.Phone
        val key = getApplication<Application>().getString(R.string.keyForPhoneConfirmation)
        // The guid comes from the phone joined with a string resource key and is sent along with
        // the phone in the request.
        val guid = Decode.MD5(phone + key)

        reset()

        // Started before the request returns, so the resend block runs even if the request then
        // fails.
        timer.start()

        scope.launch {
            try {
                val contractResponse = service.requestSignDocumentConfirmationCode(SignDocumentRequest(medorgId, phone, guid))

                if (contractResponse.success) {
                    // Set only on a successful response, and it stays true until the next reset.
                    _codeReady.value = true
                    // The code is only returned by the server in debug mode
                    if (contractResponse.code.isNullOrEmpty()) {
                    }
                    else {
                        // A non-empty code is exposed and debug mode is flagged. An empty or null
                        // code leaves both fields as reset set them.
                        _code.postValue(contractResponse.code)
                        _isDebug.postValue(true)
                    }
                }
                else {
                    _requestError.value = getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error)
                }

                Log.i(TAG, contractResponse.toString())
            }
            catch (ex: Exception) {
                Log.e(TAG, "Failed to get confirmation code: $ex")
                // Any exception gets the same user-facing message as a server-reported failure.
                _requestError.value = getApplication<Application>().resources.getString(R.string.sign_contract_get_code_error)
            }
        }
    }

    fun sendCode(code: String) {
        val phone = UserDataManager.getInstance(getApplication()).mainUser.Phone

        // Cleared first, so observers see null and then a fresh true or false for each submission.
        _codeError.postValue(null)

        scope.launch {
            try {
                val response = service.sendSignDocumentConfirmationCode(SignDocumentConfirmationRequest(medorgId, phone, code))
                if (response.success) {
                    // Stays true until reset is called.
                    _codeConfirmed.value = true

                    _codeError.postValue(false)
                }
                else {
                    _codeError.postValue(true)
                }
            }
            catch (ex: Exception) {
                _codeError.postValue(true)
            }
        }
    }
}
