/*
 * A phone listener that ignores every phone value it receives.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

private object EmptyPhoneListener : (String) -> Unit {
    override fun invoke(phone: String): Unit = Unit
}
