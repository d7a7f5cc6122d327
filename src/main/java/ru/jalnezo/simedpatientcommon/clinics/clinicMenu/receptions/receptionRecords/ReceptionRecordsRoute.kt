/*
 * Serializable type-safe navigation key for the visits list destination.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import kotlinx.serialization.Serializable

@Serializable
object ReceptionRecordsRoute
