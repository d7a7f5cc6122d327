/*
 * These argument-free serializable objects name the tax certificate screens as type-safe
 * navigation routes.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import kotlinx.serialization.Serializable

@Serializable
object TaxationRoute

@Serializable
object TaxationListRoute

@Serializable
object TaxationRequestRoute

@Serializable
object TaxationIdentityDocRoute

@Serializable
object TaxationCertViewRoute
