/*
 * Turns an item-based content-type lambda into an index-based one by looking up items[index]
 * first.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

class SearchBarContentTypeFunction(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
