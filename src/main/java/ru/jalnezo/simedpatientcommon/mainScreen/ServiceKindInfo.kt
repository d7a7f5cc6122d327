/*
 * Pairs a service kind with its one-line and multi-line display names and an optional icon.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind

internal data class ServiceKindInfo(
    val nameSingleLine: String,
    val nameMultiLine: String,
    val icon: Int?,
    val serviceKind: ServiceKind
)
