package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

/**
 * Nearest free day of a worker as the details page shows it: [exists] enables booking, [message]
 * is the text shown, [error] replaces it when the check failed.
 */
data class FreeDay(
    val exists: Boolean,
    val message: String,
    val error: String? = null,
)
