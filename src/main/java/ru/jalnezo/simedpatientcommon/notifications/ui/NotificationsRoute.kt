/*
 * Serializable, argument-free destination of the notification list in type-safe Compose
 * navigation.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import kotlinx.serialization.Serializable

@Serializable
object NotificationsRoute
