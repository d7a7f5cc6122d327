package ru.jalnezo.simedpatientcommon.profile

/**
 * No-op callback; invoking it changes no state and returns Unit.
 */
internal object MainUserItemLambda2 : Function0<Unit> {
    override fun invoke() {
    }
}
