/*
 * Adapts a per-service content-type function to an index-based lookup by applying it to
 * items[index]; out-of-range indexes throw.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel

class ServiceItemContentType(
    private val contentType: (ServiceSearchModel) -> Any?,
    private val items: List<ServiceSearchModel>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(
            items[index]
        )
    }
}
