/*
 * Names the two Dogovor request kinds and the integer code each one carries in type.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
enum class SignPersonDogovorRequestType(val type: Int) {
    /** Sign with the confirmation code. */
    sign(1),

    /** Issue the signed copy again. */
    request(2)
}
