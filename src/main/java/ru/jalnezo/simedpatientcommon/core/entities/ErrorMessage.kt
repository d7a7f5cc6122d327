package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Тело ответа сервера с ошибкой.
 */
data class ErrorMessage(
    val message: String? = null,
)
