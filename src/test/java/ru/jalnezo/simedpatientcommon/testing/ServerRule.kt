/*
 * JUnit rule that starts the in-process clinic server before each test, unless startNow is false
 * and the test calls start itself, and stops it afterwards. The port comes from the app's server
 * URL setting, so the app's own requests reach it.
 */
package ru.jalnezo.simedpatientcommon.testing

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import ru.jalnezo.clinicserver.ClinicServer
import ru.jalnezo.simedpatientcommon.DataPathDefault

/** The clinic server stand-in, in-process, on the port of the app's server URL setting. */
class ServerRule(private val startNow: Boolean = true) : ExternalResource() {
    var server: ClinicServer? = null
        private set

    fun start(): ClinicServer {
        val port = Uri.parse(DataPathDefault.getServerUrl(ApplicationProvider.getApplicationContext())).port
        return ClinicServer.start(port).also { server = it }
    }

    override fun before() {
        if (startNow) start()
    }

    override fun after() {
        server?.stop()
    }
}
