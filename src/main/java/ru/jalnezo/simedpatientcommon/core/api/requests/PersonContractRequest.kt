/*
 * Contract request for person. legalPerson sits outside the constructor, so it starts as null and
 * is left out of equals, hashCode and toString.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

@Keep
data class PersonContractRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val person: PersonInfo
) {
    /** The main user, when the patient is too young to sign alone. */
    var legalPerson: PersonInfo? = null
}
