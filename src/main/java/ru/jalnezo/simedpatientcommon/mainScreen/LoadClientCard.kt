/*
 * Suspend loader that gets the API service and clinic id from the application context instead of
 * asking the view model for them. It runs the request on the IO dispatcher, where any exception is
 * logged through SLogger and becomes null. Back on the caller's dispatcher, it writes the cache
 * and the state only on success.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import android.app.Application
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SLogger
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

/**
 * Loads the patient's client card (discount, bonus points) into state and the cache by PatientId.
 * A failed request leaves both as they were.
 */
suspend fun loadClientCard(
    vm: UserDataViewModel,
    user: UserDataModel,
    state: MutableState<GetClientCardInfoResponse?>,
    cache: MutableMap<Int, GetClientCardInfoResponse?>,
) {
    // getApplication returns the Application held by the view model, a context that outlives any
    // screen.
    val context = vm.getApplication<Application>()
    val response = withContext(Dispatchers.IO) {
        try {
            ApiClient.getService(context).getClientCardInfo(
                GetClientCardInfoRequest(
                    DataPathDefault.clinicIdLoadFromXml(context),
                    vm.getUserBarcode(user.PatientId),
                    vm.mainUser.value?.Phone ?: user.Phone
                )
            )
        } catch (e: Exception) {
            SLogger.e("ClientCard", "Не удалось загрузить карту клиента ${user.PatientId}: ${e.message}")
            null
        }
    }
    // Only a non-null result is stored, so this function never puts a null entry into the map,
    // even though its value type allows one.
    if (response != null) {
        cache[user.PatientId] = response
        state.value = response
    }
}
