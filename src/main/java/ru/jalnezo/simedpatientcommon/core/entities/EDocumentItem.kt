package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Электронный документ в ответе на событие (action): data - содержимое в Base64, если передано.
 */
data class EDocumentItem(
    val guid: String = "",
    val name: String = "",
    val fileName: String = "",
    val hash: String = "",
    val data: String? = null,
)
