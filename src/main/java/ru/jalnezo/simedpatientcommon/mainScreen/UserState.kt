/*
 * Holds reception records with an error message and a loading flag; a default instance is loading,
 * empty and error-free.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

internal data class UserState(
    val records: List<ReceptionRecord> = emptyList(),
    val error: String? = null,
    val isLoading: Boolean = true,
)
