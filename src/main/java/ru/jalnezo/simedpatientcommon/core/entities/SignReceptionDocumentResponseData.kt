package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Данные ответа на подписание документов посещения: guid - GUID посещения.
 */
data class SignReceptionDocumentResponseData(
    val success: Boolean = false,
    val error: String? = null,
    val guid: String = "",
    val signedEDocuments: List<EDocumentItem> = emptyList(),
)
