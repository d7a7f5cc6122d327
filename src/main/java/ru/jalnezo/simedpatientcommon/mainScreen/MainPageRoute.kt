/*
 * Parameterless type-safe navigation destination for the main page, made serialisable so it can
 * serve as a route.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import kotlinx.serialization.Serializable

@Serializable
object MainPageRoute
