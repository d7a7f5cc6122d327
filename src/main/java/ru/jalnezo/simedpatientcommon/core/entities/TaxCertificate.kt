package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity

/**
 * Запрос справки для налоговой (строка таблицы TAXATION) и файл справки, если получен.
 * guid - GUID события (action) запроса; под ним же сохраняется файл справки.
 * payerFIO - ФИО налогоплательщика (после ответа сервера - в его написании).
 * timestamp - время запроса, секунды с 1970 года.
 */
data class TaxCertificate(
    val guid: String,
    val userId: Int,
    val year: Int,
    val orderType: TaxationOrderType,
    val status: ActionStatus,
    val error: String?,
    val payerFIO: String,
    val payerBirthDate: String,
    val sum: Float,
    val timestamp: Long,
    val file: ReceptionDocumentEntity?,
) {
    /**
     * Новый запрос справки: ещё без суммы, ошибки и файла.
     */
    constructor(
        actionGUID: String,
        userId: Int,
        year: Int,
        orderedAt: TaxationOrderType,
        status: ActionStatus,
        patientFullName: String,
        patientBirthDate: String,
        lastUpdateDate: Long,
    ) : this(actionGUID, userId, year, orderedAt, status, null, patientFullName, patientBirthDate, 0f, lastUpdateDate, null)

    /**
     * Та же справка с другим файлом.
     */
    fun clone(file: ReceptionDocumentEntity?): TaxCertificate = copy(file = file)
}
