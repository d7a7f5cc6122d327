/*
 * Suspend helper a pager calls for each patient. It runs the card request on the IO dispatcher and
 * then, back on the caller's dispatcher, fills the cache keyed by PatientId and the Compose state.
 * The cache lets later visits to the page show the card at once.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

/**
 * Loads the client card (discount, bonus points) of the patient from the server into the page's
 * state and the pager's cache. A failed request leaves both as they were.
 */
internal suspend fun loadClientCard(
    userDataViewModel: UserDataViewModel,
    user: UserDataModel,
    state: MutableState<GetClientCardInfoResponse?>,
    cache: MutableMap<Int, GetClientCardInfoResponse>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            userDataViewModel.getService().getClientCardInfo(
                GetClientCardInfoRequest(
                    userDataViewModel.getMedorgId(),
                    userDataViewModel.getUserBarcode(user.PatientId),
                    userDataViewModel.mainUser.value?.Phone ?: user.Phone
                )
            )
        }
        // These writes happen after withContext returns, so the map and the state are touched on
        // the caller's dispatcher, not the IO thread. The cache is filled before the state, so a
        // recomposition triggered by the state already finds the entry.
        cache[user.PatientId] = response
        state.value = response
    } catch (e: Exception) {
        Log.e("ClientCardPager", "Failed to load the client card: $e")
    }
}
