/*
 * Formats a policy's validity period for display. periodText adds an "с" part only for a non-blank
 * start, and an end part worded "до" when the start is blank and "по" otherwise. Each date goes
 * through DateUtils.reformatDate and is kept as given when that returns an empty string.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * A DMS (voluntary health insurance) policy as GetDMSPolicies gives it: number, insurer and the
 * dates it is valid (yyyy-MM-dd; the start may be missing). A policy stored in the database has
 * only its number.
 */
@Keep
data class DMSPolicy(
    val number: String = "",
    val company: String? = null,
    val dateStart: String? = null,
    val dateEnd: String? = null
) {
    /** "с 01.01.2025 по 31.12.2027", "до 31.12.2027", or "" without dates. */
    fun periodText(): String = listOfNotNull(
        dateStart?.takeIf { it.isNotBlank() }?.let { "с ${dateText(it)}" },
        dateEnd?.takeIf { it.isNotBlank() }?.let { (if (dateStart.isNullOrBlank()) "до " else "по ") + dateText(it) }
    ).joinToString(" ")

    private fun dateText(date: String): String = DateUtils.reformatDate(date).ifEmpty { date }
}
