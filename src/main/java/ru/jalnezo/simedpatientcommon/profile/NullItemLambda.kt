/*
 * A function that ignores its argument and always returns null.
 */
package ru.jalnezo.simedpatientcommon.profile

object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
