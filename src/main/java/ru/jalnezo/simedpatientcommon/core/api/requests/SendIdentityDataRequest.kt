package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocumentRequest

/**
 * IIAN is the SNILS, null when not given.
 */
@Keep
data class SendIdentityDataRequest(
    val patientClinicId: Int,
    val barcode: String,
    val mainPhone: String,
    val IIAN: String?,
    val doctorClinicId: Int?,
    val identityDocument: IdentityDocumentRequest
)
