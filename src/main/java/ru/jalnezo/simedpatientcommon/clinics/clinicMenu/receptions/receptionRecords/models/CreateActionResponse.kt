/*
 * Carries a created action's date, GUID and source data; every field is nullable and defaults to
 * null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models

import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData

data class CreateActionResponse(
    var Date: String? = null,
    var ActionGUID: String? = null,
    var ActionSourceData: ActionSourceData? = null
)
