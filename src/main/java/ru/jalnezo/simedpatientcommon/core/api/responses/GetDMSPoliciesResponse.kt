package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy

/**
 * The patient's DMS (voluntary insurance) policies.
 */
@Keep
data class GetDMSPoliciesResponse(
    val dmsPolicies: List<DMSPolicy> = emptyList()
)
