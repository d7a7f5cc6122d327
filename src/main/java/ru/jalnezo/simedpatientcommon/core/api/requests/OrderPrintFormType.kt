/*
 * The type numbers match the printFormType ints carried by the order requests.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

@Keep
enum class OrderPrintFormType(val type: Int) {
    /** Receipt only. */
    TovCheck(1),

    /** Receipt with the person contract to sign. */
    TovCheckPersonContract(2)
}
