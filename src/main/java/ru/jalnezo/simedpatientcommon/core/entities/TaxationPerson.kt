package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Налогоплательщик или пациент в запросе справки для налоговой.
 */
data class TaxationPerson(
    val surname: String?,
    val name: String?,
    val patronymic: String?,
    val birthdate: String?,
    val barcode: String?,
    val inn: String?,
    val identityDocument: IdentityDocumentRequest?,
)

/**
 * Пустой ИНН не передаётся. Дата рождения - в формате yyyy-MM-dd.
 */
fun UserDataModel.toTaxationPerson(
    barcode: String?,
    identityDocument: IdentityDocumentRequest?,
    inn: String? = null,
): TaxationPerson = TaxationPerson(
    Surname,
    Name,
    Patronymic,
    birthdateString,
    barcode,
    inn?.ifBlank { null },
    identityDocument,
)
