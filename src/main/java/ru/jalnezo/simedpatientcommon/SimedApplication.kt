package ru.jalnezo.simedpatientcommon

import android.app.Application

/**
 * The application of a clinic's app. Notifications open it through the launcher (SplashActivity); the
 * clinic's app names its main activity.
 */
abstract class SimedApplication : Application(), IApplicationViewProvider {

    abstract fun getMainActivityClass(): Class<*>
}
