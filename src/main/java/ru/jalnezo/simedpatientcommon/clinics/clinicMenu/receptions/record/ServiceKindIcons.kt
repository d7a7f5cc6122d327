package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import ru.jalnezo.simedpatientcommon.R

/**
 * Icon of each kind of booking by ServiceKind.id: 1 a visit to a doctor, 2 diagnostics,
 * 3 laboratory tests. Kinds without an icon get no button on the main page.
 */
val serviceKindIcons: Map<Int, Int> = mapOf(
    1 to R.drawable.ic_workers,
    2 to R.drawable.ic_service,
    3 to R.drawable.ic_nav_emr,
)
