package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction

/**
 * Finished actions, and the GUIDs the server does not know. Running ones are in neither list.
 */
@Keep
data class CheckActionsForMobileResponse(
    val actions: List<PatientAction>? = null,
    val notFoundedActions: List<String>? = null
)
