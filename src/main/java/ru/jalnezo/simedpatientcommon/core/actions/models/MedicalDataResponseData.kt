package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

/**
 * Data of the get_medical_data_response action: guid is the reception record's GUID.
 */
data class MedicalDataResponseData(
    val success: Boolean = false,
    val error: String? = null,
    val guid: String = "",
    val items: List<EDocumentItem> = emptyList()
)
