/*
 * These argument-free serializable objects name the app start screens as type-safe navigation
 * routes.
 */
package ru.jalnezo.simedpatientcommon.start

import kotlinx.serialization.Serializable

@Serializable
object AppStartRoute

@Serializable
object AppStartErrorRoute

@Serializable
object WelcomeRoute

@Serializable
object PasswordRoute
