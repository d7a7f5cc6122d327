/*
 * Loads the agreement on personal-data processing for one patient and publishes the outcome
 * through two state flows, text and error. requestPersonalAgreement clears both flows and then
 * starts a coroutine on the inherited scope. That coroutine sends the patient's identity fields,
 * together with the inherited medorgId, to the inherited service. On success, text receives the
 * returned document; on failure, error receives a fixed message.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonalAgreementRequest
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class PersonalAgreementModel(application: Application) : BaseViewModel(application) {

    private val _text = MutableStateFlow<DocumentData?>(null)
    val text = _text.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    fun requestPersonalAgreement(user: UserDataModel) {
        // Both flows are cleared before the launch, so they stay null while the request runs and
        // no result from an earlier request is left showing.
        _text.value = null
        _error.value = null
        scope.launch {
            try {
                val result = service.getPersonalAgreement(PersonalAgreementRequest(
                    medorg_id = medorgId,
                    Surname = user.Surname,
                    Name = user.Name,
                    Patronymic = user.Patronymic,
                    Birthdate = user.Birthdate,
                    Sex = user.sexString
                ))
                _text.value = result.document
            }
            catch (e: Exception) {
                // Every Exception ends up here, so the user sees only this fixed message and the
                // actual cause goes to the log alone.
                _error.value = "Невозможно загрузить соглашение об обработке персональных данных. Повторите попытку позднее."
                Log.e(TAG, "Failed to get personal agreement: " + e)
            }
        }
    }

    private val TAG = "PersonalAgreementModel"
}
