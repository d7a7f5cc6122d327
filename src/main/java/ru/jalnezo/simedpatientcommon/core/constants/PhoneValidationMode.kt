/*
 * Phone validation modes keyed by code; fromInt gives null for unknown codes.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class PhoneValidationMode(val mode: Int)
{
    SMS(1),
    Call(2);

    companion object
    {
        private val map = values().associateBy(PhoneValidationMode::mode)

        fun fromInt(mode: Int) = map[mode]
    }
}
