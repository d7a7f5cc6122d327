/*
 * Response wrapper whose only field is the organization data object MedOrganizationData.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData

@Keep
data class GetMobileAppDataResponse(
    val medOrganizationData: MedOrganizationData
)
