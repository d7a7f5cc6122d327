/*
 * Each function only unwraps or assigns .value. A read made during composition therefore still
 * subscribes the caller to changes, and a write replaces the value, which is what drives
 * recomposition.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

// Reads and writes of the search bar's state, shared by its item and collector classes.

internal fun queryValue(query: State<String>): String = query.value

internal fun isSearchingValue(isSearching: State<Boolean>): Boolean = isSearching.value

internal fun setIsSearching(isSearching: MutableState<Boolean>, value: Boolean) {
    isSearching.value = value
}

/**
 * Results are replaced as a whole list rather than mutated in place, because Compose notices only
 * a new value assigned to the state.
 */
internal fun setWorkerSearchResults(results: MutableState<List<WorkerDataModel>>, value: List<WorkerDataModel>) {
    results.value = value
}

internal fun setDoctorSearchResults(results: MutableState<List<DoctorModel>>, value: List<DoctorModel>) {
    results.value = value
}

internal fun setServiceSearchResults(results: MutableState<List<ServiceSearchModel>>, value: List<ServiceSearchModel>) {
    results.value = value
}
