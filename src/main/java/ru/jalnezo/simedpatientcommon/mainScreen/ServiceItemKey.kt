/*
 * Turns a per-service key function into an index-based one by passing it items[index];
 * out-of-range indexes throw.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel

class ServiceItemKey(
    private val key: (ServiceSearchModel) -> Any,
    private val items: List<ServiceSearchModel>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(
            items[index]
        )
    }
}
