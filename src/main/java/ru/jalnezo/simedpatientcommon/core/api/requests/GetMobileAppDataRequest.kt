/*
 * A request that holds a single value, medOrgId, and nothing else.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMobileAppDataRequest(
    val medOrgId: Int
)
