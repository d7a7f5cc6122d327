/*
 * Status codes of a sent action, with a lookup from the stored integer.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ActionStatus(val status: Int)
{
    Invalid(0),
    Sent(1),
    Success(2),
    Error(3),
    Lost(4),
    InternalError(5);

    companion object {
        @JvmStatic
        fun getActionStatus(status: Int): ActionStatus?
        {
            // Linear scan over all entries; an unknown code such as 9 gives null.
            for (actionStatus in values())
                if (actionStatus.status == status)
                    return actionStatus
            return null
        }
    }
}
