/*
 * Navigation destinations of the services catalogue. They are serializable so that each can serve
 * as a type-safe route carrying the clinic, branch, doctor and service ids.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import kotlinx.serialization.Serializable

@Serializable
data class DoctorsRoute(val clinicId: Int, val branchId: Int)

@Serializable
data class DoctorServicesRoute(val clinicId: Int, val branchId: Int, val doctorId: Int)

@Serializable
data class ServiceRoute(val clinicId: Int, val branchId: Int, val doctorId: Int, val serviceId: Int)
