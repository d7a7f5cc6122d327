/*
 * Loads a patient's DMS policies into the state flows the DMS page reads. Policy numbers stored in
 * the local database are used at once. Otherwise a request built from medorgId, the patient's
 * barcode and the given phone goes to the service in the model's scope, with isLoading set while
 * it runs. Every call clears the previous error and cancels the previous request first.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.SLogger
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * Полисы ДМС пациента: сохраненные в базе, иначе запрошенные у сервера
 */
class DMSViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "DMSViewModel"
    private val _user = MutableStateFlow<UserDataModel?>(null)
    private val _dmsPolicies = MutableStateFlow<List<DMSPolicy>?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private var loadJob: Job? = null

    val user: StateFlow<UserDataModel?> = _user.asStateFlow()
    /**
     * null until loaded
     */
    val dmsPolicies: StateFlow<List<DMSPolicy>?> = _dmsPolicies.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    fun loadDMSPolicies(user: UserDataModel, mainUserPhone: String) {
        _user.value = user
        _error.value = null
        // Cancelled before the database check, so a stored hit also stops an earlier network
        // request from overwriting it.
        loadJob?.cancel()
        val stored = db.getDMSPolicies(user.PatientId)
        if (stored.isNotEmpty()) {
            _isLoading.value = false
            // Stored entries are only policy numbers; each becomes a DMSPolicy with just its
            // number set.
            _dmsPolicies.value = stored.map { DMSPolicy(number = it) }
            return
        }
        _isLoading.value = true
        loadJob = scope.launch {
            try {
                _dmsPolicies.value = service.getUserDMSPolicies(
                    GetDMSPoliciesRequest(medorgId, getUserBarcode(user.PatientId), mainUserPhone)
                ).dmsPolicies.toList()
            } catch (e: CancellationException) {
                // Rethrown so that a superseded request is not turned into an error message by the
                // catch below.
                throw e
            } catch (e: Exception) {
                SLogger.e(TAG, "Не удалось загрузить полисы ДМС: ${e.message}")
                _error.value = e.message ?: "Не удалось загрузить полисы ДМС"
                // On failure the list becomes empty rather than null, although the page shows the
                // error text first anyway.
                _dmsPolicies.value = listOf()
            } finally {
                // A cancelled job leaves isLoading alone, because the call that cancelled it has
                // already set the flag for its own load.
                if (isActive) _isLoading.value = false
            }
        }
    }
}
