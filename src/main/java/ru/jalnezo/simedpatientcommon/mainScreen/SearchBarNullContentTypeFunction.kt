/*
 * Content-type lambda giving every item the same null content type.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

object SearchBarNullContentTypeFunction : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }

}
