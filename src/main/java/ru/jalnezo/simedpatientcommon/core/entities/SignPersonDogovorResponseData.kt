package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Данные ответа на подписание договора с пациентом.
 */
data class SignPersonDogovorResponseData(
    val success: Boolean = false,
    val error: String? = null,
    val signedEDocuments: List<EDocumentItem> = emptyList(),
)
