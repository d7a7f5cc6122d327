/*
 * Three add-user modes keyed by integer code.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class AddUserMode(val type: Int) {
    Default(1),
    Blocked(2),
    Underage(3);

    companion object {
        fun fromInt(type: Int): AddUserMode {
            // Unknown codes, e.g. 7, give Default.
            return entries.find { it.type == type } ?: Default
        }
    }
}
