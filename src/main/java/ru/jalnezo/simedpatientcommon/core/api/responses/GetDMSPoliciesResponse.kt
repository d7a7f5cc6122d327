package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep

/**
 * The patient's DMS (voluntary insurance) policies.
 */
@Keep
data class GetDMSPoliciesResponse(
    val dmsPolicies: List<Any> = emptyList()
)
