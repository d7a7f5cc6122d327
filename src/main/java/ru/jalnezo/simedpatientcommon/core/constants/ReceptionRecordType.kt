/*
 * Reception record states keyed by integer code, with 0 as Invalid.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ReceptionRecordType(val type: Int)
{
    Invalid(0),
    Waiting(1),
    Approved(2),
    History(3)
}
