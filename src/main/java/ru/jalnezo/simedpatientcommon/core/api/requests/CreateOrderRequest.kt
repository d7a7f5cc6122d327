package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocumentRequest
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * An order (payment) for a reception record; sourceType is the ReceptionRecordType of its list.
 */
@Keep
data class CreateOrderRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val surname: String?,
    val name: String?,
    val patronymic: String?,
    val birthdate: String?,
    val sex: String?,
    val recordGUID: String,
    val sourceType: Int,
    val printFormType: Int,
    val signDocument: IdentityDocumentRequest? = null
) {
    /** The main user, when the patient is too young to sign alone. */
    var legalPerson: PersonInfo? = null
}
