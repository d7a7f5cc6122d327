/*
 * Index-based key lambda that applies key to items[index], so index must be in range.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

class SearchBarKeyFunction(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
