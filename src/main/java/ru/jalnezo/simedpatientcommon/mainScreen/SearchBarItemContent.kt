/*
 * Renders one doctor row of search results followed by a 1dp line-coloured divider. Tapping the
 * row hands that same doctor to navigateToDoctorServices. The index i must be valid for items.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

@Composable
fun LazyItemScope.SearchBarItemContent(
    i: Int,
    items: List<DoctorModel>,
    query: State<String>,
    navigateToDoctorServices: (DoctorModel) -> Unit,
) {
    val doctor = items[i]

    // Reading query.value here ties this item to the query state, so the row recomposes whenever
    // the search text changes.
    val searchQuery = query.value

    DoctorSearchResult(
        doctor, searchQuery,
        { navigateToDoctorServices(doctor) }
    )

    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
}
