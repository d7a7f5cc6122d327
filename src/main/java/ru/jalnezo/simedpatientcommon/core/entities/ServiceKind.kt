package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Вид услуги (приём, исследование и т.п.) для записи на приём.
 */
data class ServiceKind(
    val id: Int = 0,
)
