/*
 * Base Application class for each clinic app. Subclasses name the activity that serves as the main
 * screen. Startup prepares the map library and the app-wide PIN lock before any activity is
 * created.
 */
package ru.jalnezo.simedpatientcommon

import android.app.Application
import com.yandex.mapkit.MapKitFactory
import zaldetra.roman.simedpatient_security.managers.LockManager

/**
 * The application of a clinic's app. Notifications open it through the launcher (SplashActivity); the
 * clinic's app names its main activity.
 */
abstract class SimedApplication : Application(), IApplicationViewProvider {

    /**
     * Each concrete clinic application returns the class of its own main activity here.
     */
    abstract fun getMainActivityClass(): Class<*>

    override fun onCreate() {
        // super.onCreate runs first; the map and lock setup follow it, on the application context.
        super.onCreate()
        // the map pages get MapKit through MapKitFactory.getInstance()
        MapKitFactory.initialize(this)
        // the activities of the older version ask for the PIN through the app lock
        LockManager.getInstance().enableAppLock(this, CustomPinActivity::class.java)
    }
}
