/*
 * Text helpers for form input: a digits-only length cap for numeric fields and a sex guess from a
 * patronymic's ending.
 */
package ru.jalnezo.simedpatientcommon.utils

object StringUtils {

    /** Filter for a numeric field: keeps the digits, at most [maxLength] of them. */
    fun createNumericInputFilter(maxLength: Int): (String) -> String = { numericInputFilter(it, maxLength) }

    /**
     * Drops every non-digit before cutting, so "12-34-56" with maxLength 4 gives "1234"; isDigit
     * also accepts non-ASCII digits.
     */
    fun numericInputFilter(typed: String, maxLength: Int): String = typed.filter { it.isDigit() }.take(maxLength)

    /**
     * Sex guessed from a Russian patronymic: true for a male one (…ич), false for a female one (…на, …кызы,
     * …оглы is male), null when it tells nothing.
     */
    fun isMalePatronymic(patronymic: String): Boolean? {
        // Trimmed and lowercased first, so " Петрович " matches "ич"; an empty string matches no
        // ending and gives null.
        val p = patronymic.trim().lowercase()
        return when {
            p.endsWith("ич") || p.endsWith("оглы") -> true
            p.endsWith("на") || p.endsWith("кызы") -> false
            else -> null
        }
    }
}
