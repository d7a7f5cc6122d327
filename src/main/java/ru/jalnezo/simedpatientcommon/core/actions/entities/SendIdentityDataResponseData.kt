package ru.jalnezo.simedpatientcommon.core.actions.entities

/**
 * Ответ на ActionType SendIdentityData (ЧВ)
 *
 * @param barcode - Штрихкод клиента на документе
 * @param success - Флаг успешности операции
 * @param error - Описание ошибки
 * @param errorCode - Код ошибки
 */
data class SendIdentityDataResponseData(
    val barcode: String,
    val success: Boolean,
    val error: String,
    val errorCode: SendIdentityDataResultErrorCodeType
)
