/*
 * Serializable route holding clinic, branch, doctor and worker ids; any id left out defaults to
 * zero.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import kotlinx.serialization.Serializable

@Serializable
data class WorkerRoute(
    val clinicId: Int = 0,
    val branchId: Int = 0,
    val doctorId: Int = 0,
    val workerId: Int = 0
)
