/*
 * Application subclass that reports MainActivity as the main activity class to SimedApplication.
 */
package ru.jalnezo.garmoniya

import ru.jalnezo.simedpatientcommon.SimedApplication

class GarmoniyaApplication : SimedApplication() {
    override fun getMainActivityClass(): Class<*> {
        return MainActivity::class.java
    }
}
