/*
 * Error kinds of creating an internet record, keyed by integer code.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class CreateInternetRecordError(val type: Int)
{
    None(0),
    TimeIsBusy(1),
    IncorrectData(10),
    Other(100)
}
