/*
 * Defines the fixed set of top-level navigation destinations. Each entry pairs a drawable icon id
 * and a string title id with the class of the route it opens, so a destination is identified by a
 * class reference rather than a route instance.
 */
package ru.jalnezo.simedpatientcommon.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import kotlin.reflect.KClass

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BarcodeRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerListRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsRoute
import ru.jalnezo.simedpatientcommon.clinics.faq.ProblemsRoute
import ru.jalnezo.simedpatientcommon.clinics.service.DoctorsRoute
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsRoute
import ru.jalnezo.simedpatientcommon.profile.ProfileRoute
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRoute

/**
 * Both ids are plain Ints marked with Android resource annotations. The route field accepts any
 * KClass, so the compiler does not restrict it to route types.
 */
enum class TopLevelDestination(@param:DrawableRes val iconId: Int, @param:StringRes val titleId: Int, val route: KClass<*>) {
    BRANCHES(R.drawable.ic_clinic, R.string.nav_branches, BranchesRoute::class),
    WORKERS(R.drawable.ic_workers, R.string.nav_workers, WorkerListRoute::class),
    SERVICES(R.drawable.ic_service, R.string.nav_services, DoctorsRoute::class),
    BARCODE(R.drawable.ic_card, R.string.nav_card, BarcodeRoute::class),
    RECEPTIONS(R.drawable.ic_calendar, R.string.nav_receptions, ReceptionRecordsRoute::class),
    EMR(R.drawable.ic_nav_emr, R.string.nav_emr, EMRRoute::class),
    PROFILE(R.drawable.ic_user, R.string.nav_profile, ProfileRoute::class),
    TAXATION(R.drawable.ic_ticket, R.string.nav_tax_cert, TaxationRoute::class),
    /**
     * The icon id is not taken from this module's R class, while the title still is.
     */
    NOTIFICATIONS(
        // Android framework drawable resource id
        17301623,
        R.string.nav_notifications,
        NotificationsRoute::class
    ),
    /**
     * Declaration order sets each ordinal and the order of entries: BRANCHES is 0 and FAQ, the
     * tenth entry, is 9, so reordering changes both.
     */
    FAQ(R.drawable.ic_question, R.string.nav_faq, ProblemsRoute::class)
}
