package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep

/**
 * Sex is "муж" or "жен".
 */
@Keep
data class PersonalAgreementRequest(
    val medorg_id: Int,
    val Surname: String?,
    val Name: String?,
    val Patronymic: String?,
    val Birthdate: String?,
    val Sex: String?
)
