/*
 * Composes one row of a lazy worker list. It takes the model at the given index, renders
 * WorkerSearchResult with the current query, then draws a divider one dp thick in the colorLine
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
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

class WorkerSearchItem(
    private val items: List<WorkerDataModel>,
    private val query: State<String>,
    private val navigateToWorker: (Int, Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val model = items[index]
        // The first navigation argument is always 0; only the second one, workerId, comes from the
        // model.
        WorkerSearchResult(model, queryValue(query), { navigateToWorker(0, model.workerId) })
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.colorLine)
        )
    }
}
