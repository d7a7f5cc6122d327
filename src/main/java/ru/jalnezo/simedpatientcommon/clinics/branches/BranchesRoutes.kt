/*
 * Serializable route objects of the branch start screen and branch map.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import kotlinx.serialization.Serializable

@Serializable
object BranchesRoute

/** Map of one branch of the clinic. */
@Serializable
data class BranchMapRoute(val branchId: Int)
