package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocumentRequest
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * An order for an internet record (idr), sent without authorization.
 */
@Keep
data class IRCreateOrderRequest(
    val medorgId: Int,
    val barcode: String?,
    val phone: String?,
    val surname: String?,
    val name: String?,
    val patronymic: String?,
    val birthdate: String?,
    val sex: String?,
    val printFormType: Int,
    val idr: Int,
    val identityDocument: IdentityDocumentRequest? = null
) {
    /** The main user, when the patient is too young to sign alone. */
    var legalPerson: PersonInfo? = null
}
