/*
 * Composes one row of a lazy service list. It takes the model at the given index, renders
 * ServiceSearchResult with the current query, then draws a divider one dp thick in the colorLine
 * color.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel

class ServiceSearchItem(
    private val items: List<ServiceSearchModel>,
    private val navigateToService: (Int, Int) -> Unit,
    private val query: State<String>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val model = items[index]
        val s = queryValue(query)
        // The click passes the model's doctorId first and its serviceId second, in
        // navigateToService's argument order.
        ServiceSearchResult(model, s, { navigateToService(model.doctorId, model.serviceId) })
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.colorLine)
        )
    }
}
