package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Данные о человеке для договора и согласий: пациент или его законный представитель.
 */
data class PersonInfo(
    val surname: String?,
    val name: String?,
    val patronymic: String?,
    val birthdate: String?,
    val sex: String?,
    val barcode: String?,
    val identityDocument: IdentityDocumentRequest?,
)
