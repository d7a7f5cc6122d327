/*
 * Wraps the contract document; a null document means the reply carried none.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

@Keep
data class PersonContractResponse(
    val document: DocumentData? = null
)
