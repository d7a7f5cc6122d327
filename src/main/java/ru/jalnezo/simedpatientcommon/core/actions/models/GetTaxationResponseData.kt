/*
 * Holds a taxation reply: order details, EDocumentItem list, a Float sum, and the success flag
 * with error and errorCode.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

data class GetTaxationResponseData(
    val barcode: String,
    val id: Int,
    val payerFIO: String,
    val orderType: Int,
    val year: Int,
    val items: List<EDocumentItem>,
    val success: Boolean,
    val error: String?,
    val errorCode: Int,
    val sum: Float
)
