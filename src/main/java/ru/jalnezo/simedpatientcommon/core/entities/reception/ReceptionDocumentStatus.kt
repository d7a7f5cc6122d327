/*
 * Download state of a reception document, stored as an integer code.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception

enum class ReceptionDocumentStatus(val status: Int) {
    /**
     * Неизвестный
     */
    Unknown(0),

    /**
     * Грузится
     */
    Loading(1),

    /**
     * Загрузка завершена.
     */
    Success(2),

    /**
     * Ошибка загрузки
     */
    Error(3);


    companion object {
        /**
         * Looks up the entry whose code matches; an unknown code such as 4 throws
         * NoSuchElementException.
         */
        fun fromInt(value: Int) = ReceptionDocumentStatus.entries.first { it.status == value }
    }
}
