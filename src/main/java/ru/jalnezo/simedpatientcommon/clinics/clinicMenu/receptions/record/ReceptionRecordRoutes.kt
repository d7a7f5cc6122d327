/*
 * Defines the serializable route types of the booking wizard. The parent route carries the clinic
 * and branch ids. Each step is an argument-free object, except worker selection, which carries
 * whether the branch is picked too.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

/** The booking wizard of one clinic branch; its steps are the routes below. */
@Serializable
data class ReceptionRecordRoute(val medorgId: Int, val branchId: Int)

@Serializable
object StartRecordRoute

@Serializable
object SelectDoctorRoute

@Serializable
object SelectServicesRoute

/** withBranch: the branch is picked together with the worker. */
@Serializable
data class SelectWorkerRoute(val withBranch: Boolean)

@Serializable
object SelectDateTimeRoute

@Serializable
object ConfirmRecordRoute
