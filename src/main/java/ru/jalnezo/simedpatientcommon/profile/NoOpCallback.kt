/*
 * Supplies one shared, stateless Function0 for callers that need a callback doing nothing.
 */
package ru.jalnezo.simedpatientcommon.profile

/**
 * No-op callback; invoking it changes no state and returns Unit.
 */
internal object NoOpCallback : Function0<Unit> {
    override fun invoke() {
    }
}
