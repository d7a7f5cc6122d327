/*
 * Taxation result error codes, each carrying Russian display text, looked up by numeric code.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import androidx.annotation.Keep

@Keep
enum class GetTaxationResultErrorCode(val code: Int, val text: String) {
    None(0, ""),
    InsufficientlyData(1, "Недостаточно данных для оформления справки"),
    NoService(2, "Отсутствуют оказанные услуги"),
    RejectedByOperator(3, "Отклонено оператором"),
    InternalError(10, "Внутренняя ошибка");

    companion object {
        fun getErrorText(code: Int): String {
            // Codes with no entry, e.g. 5, return a generic unknown-error text; code 0 returns
            // empty text.
            return (GetTaxationResultErrorCode.entries.find { it.code == code })?.text ?: "Неизвестная ошибка"
        }
    }
}
