/*
 * Turns a per-worker key function into an index-based one by passing it items[index]; out-of-range
 * indexes throw.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

class WorkerItemKey(
    private val key: (WorkerDataModel) -> Any,
    private val items: List<WorkerDataModel>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(
            items[index]
        )
    }
}
