package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Текст документа (договора, согласия), полученный от сервера.
 */
data class DocumentData(
    val content: String = "",
)
