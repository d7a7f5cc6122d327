/*
 * Declares the type-safe navigation key under which the profile section is registered on the outer
 * graph.
 */
package ru.jalnezo.simedpatientcommon.profile

import kotlinx.serialization.Serializable

@Serializable
object ProfileRoute
