package ru.jalnezo.simedpatientcommon.mainScreen

// Default per-item function that yields no value.
object NoItemKey : (Any?) -> Nothing? {

    /**
     * Ignores the item, so the result is null even for non-null input.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
