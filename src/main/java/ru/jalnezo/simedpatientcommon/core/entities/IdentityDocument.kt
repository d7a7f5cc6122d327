/*
 * Holds a patient's identity document and turns its issue date into three forms: masked-input
 * digits, display text and the yyyy-MM-dd request form. All three go through parseDate, which
 * tries dd.MM.yyyy, yyyy-MM-dd and ddMMyyyy strictly and then the date part of a timestamp. When
 * nothing matches, each form keeps the raw string, and dateString strips its non-digits.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Документ, удостоверяющий личность пациента.
 * date - дата выдачи в виде dd.MM.yyyy (так её отдаёт форма ввода); принимается и yyyy-MM-dd.
 * docTypeName - название типа документа для показа пользователю.
 */
data class IdentityDocument(
    val docType: Int,
    val docTypeName: String,
    val serial: String,
    val number: String,
    val date: String,
    val organization: String?,
    val organizationCode: String?,
) {
    /**
     * Дата выдачи для поля ввода с маской: только цифры ddMMyyyy. Нераспознанная дата
     * возвращается без нецифровых символов.
     */
    fun dateString(): String {
        // Example: "2003-02-01" parses and becomes "01022003"; "1.2.2003" fails every pattern and
        // becomes "122003".
        val parsed = parseDate(date) ?: return date.filter { it.isDigit() }
        return SimpleDateFormat("ddMMyyyy", Locale.US).format(parsed)
    }

    /**
     * Строка для показа пользователю, например "Паспорт РФ 1234 567890, выдан 01.02.2003 ОВД".
     */
    fun asString(): String {
        val parsed = parseDate(date)
        // An unparsed date is shown as typed; ", выдан" is added only when a date or an
        // organization is present, and blank type, serial or number parts are skipped.
        val dateText = if (parsed != null) SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsed) else date
        return buildString {
            append(listOf(docTypeName, serial, number).filter { it.isNotBlank() }.joinToString(" "))
            if (dateText.isNotBlank() || !organization.isNullOrBlank()) {
                append(", выдан")
                if (dateText.isNotBlank()) append(" ").append(dateText)
                if (!organization.isNullOrBlank()) append(" ").append(organization)
            }
        }
    }

    /**
     * Документ в виде для запросов к серверу: дата выдачи в формате yyyy-MM-dd.
     */
    fun toRequest(): IdentityDocumentRequest {
        // organizationCode is passed on in the request even though asString never shows it.
        val parsed = parseDate(date)
        return IdentityDocumentRequest(
            docType,
            serial,
            number,
            if (parsed != null) SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsed) else date,
            organization,
            organizationCode,
        )
    }

    private fun parseDate(value: String): java.util.Date? {
        // Parsing alone accepts a valid prefix or a one-digit day and month, so "1.2.2003" parses
        // as dd.MM.yyyy but formats back as "01.02.2003" and is rejected.
        for (pattern in listOf("dd.MM.yyyy", "yyyy-MM-dd", "ddMMyyyy")) {
            // Non-lenient so an impossible date such as 31.02.2003 throws instead of rolling over
            // into March; the exception is swallowed and the next pattern is tried.
            val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
            try {
                val parsed = format.parse(value) ?: continue
                // Вся строка должна быть датой в этом формате
                if (format.format(parsed) == value) return parsed
            } catch (_: Exception) {
            }
        }
        // Дата со временем: "2003-02-01T00:00:00"
        if (value.length > 10 && value[10] == 'T') return parseDate(value.substring(0, 10))
        // Reached when no pattern matches and the value has no 'T' at index 10; every caller then
        // falls back to the raw string.
        return null
    }
}

/**
 * Документ, удостоверяющий личность, в теле запросов к серверу.
 */
data class IdentityDocumentRequest(
    val docType: Int,
    val serial: String,
    val number: String,
    val date: String,
    val organization: String?,
    val organizationCode: String?,
)
