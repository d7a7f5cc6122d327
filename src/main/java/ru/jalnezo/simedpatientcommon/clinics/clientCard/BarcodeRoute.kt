/*
 * Serializable route object that opens the client card screen destination.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import kotlinx.serialization.Serializable

@Serializable
object BarcodeRoute
