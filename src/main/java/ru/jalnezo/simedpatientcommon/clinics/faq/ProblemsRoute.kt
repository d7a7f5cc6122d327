/*
 * Type-safe navigation key for the FAQ page, matched by composable<ProblemsRoute> in FAQScreen.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import kotlinx.serialization.Serializable

@Serializable
object ProblemsRoute
