/*
 * Names payer and patient as TaxationPerson for one year; patientRole and email may be null, and
 * source defaults to TaxationRequestSource.Mobile.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.TaxationPerson

data class GetTaxationRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val payer: TaxationPerson,
    val patient: TaxationPerson,
    val year: Int,
    val patientRole: String?,
    val email: String?,
    val source: TaxationRequestSource = TaxationRequestSource.Mobile
)
