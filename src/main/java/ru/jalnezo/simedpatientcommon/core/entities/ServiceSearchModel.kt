package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Услуга, найденная поиском (DBHelper.searchServices), и врач (специальность), к которому на неё
 * записываются.
 */
data class ServiceSearchModel(
    val serviceName: String,
    val serviceId: Int,
    val doctorId: Int,
)
