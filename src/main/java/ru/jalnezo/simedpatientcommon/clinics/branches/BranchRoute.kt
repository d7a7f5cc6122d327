package ru.jalnezo.simedpatientcommon.clinics.branches

import kotlinx.serialization.Serializable

/**
 * The card of one branch, opened from the branch list.
 */
@Serializable
data class BranchRoute(val branchId: Int = 0)
