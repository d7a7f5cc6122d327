/*
 * Collects each query string a flow emits and fills three result states, for workers, doctors and
 * services, from the database helper. The searching flag is raised around the lookups and lowered
 * afterwards, whether they finish or throw. Short queries skip the database and empty all three
 * lists.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

class SearchQueryCollector(
    private val db: DBHelper,
    private val isSearching: MutableState<Boolean>,
    private val query: State<String>,
    private val workerSearchResults: MutableState<List<WorkerDataModel>>,
    private val doctorSearchResults: MutableState<List<DoctorModel>>,
    private val serviceSearchResults: MutableState<List<ServiceSearchModel>>,
) : FlowCollector<String> {

    // Queries of up to two characters clear the results instead of searching.
    override suspend fun emit(value: String) {
        // For example, "abc" (length 3) runs the searches, while "ab" (length 2) clears the lists.
        if (value.length > 2) {
            setIsSearching(isSearching, true)
            // An exception stops the remaining lookups; lists already set keep their new results,
            // and later ones keep their previous contents.
            try {
                // The lookups run one after another, and each reads the query state rather than
                // the emitted value.
                setWorkerSearchResults(workerSearchResults, db.searchWorkers(queryValue(query)))
                setDoctorSearchResults(doctorSearchResults, db.searchDoctors(queryValue(query)))
                setServiceSearchResults(serviceSearchResults, db.searchServices(queryValue(query)))
            } catch (e: Exception) {
            }
            setIsSearching(isSearching, false)
        } else {
            setWorkerSearchResults(workerSearchResults, emptyList())
            setDoctorSearchResults(doctorSearchResults, emptyList())
            setServiceSearchResults(serviceSearchResults, emptyList())
            setIsSearching(isSearching, false)
        }
    }
}
