/*
 * Turns a list index into a content type by passing the item at that index to contentType.
 */
package ru.jalnezo.simedpatientcommon.profile

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
