/*
 * A String callback that ignores its value and does nothing.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

internal object NoOpStringCallback : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
