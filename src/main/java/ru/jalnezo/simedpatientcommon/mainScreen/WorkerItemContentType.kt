/*
 * Adapts a per-worker content-type function to an index-based lookup by applying it to
 * items[index]; out-of-range indexes throw.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

class WorkerItemContentType(
    private val contentType: (WorkerDataModel) -> Any?,
    private val items: List<WorkerDataModel>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
