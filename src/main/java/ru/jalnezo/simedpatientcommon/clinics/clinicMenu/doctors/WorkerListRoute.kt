/*
 * Serializable route holding clinic, branch and doctor ids; any id left out defaults to zero.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import kotlinx.serialization.Serializable

@Serializable
data class WorkerListRoute(val clinicId: Int = 0, val branchId: Int = 0, val doctorId: Int = 0)
