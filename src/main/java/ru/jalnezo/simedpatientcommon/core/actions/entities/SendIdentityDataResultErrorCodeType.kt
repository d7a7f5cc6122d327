package ru.jalnezo.simedpatientcommon.core.actions.entities

/**
 * Код ошибки (ЧВ)
 */
enum class SendIdentityDataResultErrorCodeType(val type: Int) {

    // Без ошибки
    None(0),

    // Несовпадение ЧВ
    IdentityNumberMismatch(1),

    // Несовпадение СНИЛС
    SnilsMismatch(2),

    // Внутренняя ошибка
    InternalError(10)

}
