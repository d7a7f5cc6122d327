/*
 * Serializable object that serves as the type-safe route of the EMR destination.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import kotlinx.serialization.Serializable

@Serializable
object EMRRoute
