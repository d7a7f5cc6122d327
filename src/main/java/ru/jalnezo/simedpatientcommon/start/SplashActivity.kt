/*
 * Chooses between the start page and the registration flow with three saveable flags, then hands
 * over to the app's main activity. The start page either opens the main activity itself or turns
 * registration on. From then on, the registration sequence runs inside PinLock, switches it into
 * PIN creation through pinCreation, and a created PIN sets pinReady. Whichever path ends calls
 * showMainActivity, which forwards this intent's extras and finishes the splash.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.authorization.accountManager.RegistrationSequence
import ru.jalnezo.simedpatientcommon.pinlock.PinLock
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * The launcher. Shows the start page, which loads the clinic's data and signs the user in; without an account it
 * shows the registration sequence, which ends with the PIN creation. Then opens the application's main activity,
 * passing on the extras of a notification that opened the app.
 */
class SplashActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // rememberSaveable keeps the three flags across configuration changes and
                // saved-state restore, so the flow resumes at the same step instead of restarting
                // the start page.
                var registration by rememberSaveable { mutableStateOf(false) }
                var pinCreation by rememberSaveable { mutableStateOf(false) }
                var pinReady by rememberSaveable { mutableStateOf(false) }
                if (registration) {
                    PinLock(enabled = pinCreation, onPinCreated = { pinReady = true }) {
                        RegistrationSequence(
                            openPinCreation = { pinCreation = true },
                            // a PIN made before the app was closed (while the clinic checked the patient) is ready too
                            isPinReady = pinReady || PinLockManager.getInstance(this).isPinExists(),
                            onShowMainActivity = ::showMainActivity
                        )
                    }
                } else {
                    AppStartPage(
                        showWelcome = false,
                        onShowMainActivity = ::showMainActivity,
                        onHideSplashScreen = {},
                        showFirstNecessaryFragment = { registration = true }
                    )
                }
            }
        }
    }

    private fun showMainActivity() {
        // This requires the application object to be a SimedApplication, which supplies the main
        // activity class; any other application class fails the cast.
        val main = Intent(this, (application as SimedApplication).getMainActivityClass())
        intent.extras?.let { main.putExtras(it) }
        // Calling finish() after starting the main activity removes the splash from the back
        // stack, so pressing back there does not return here.
        startActivity(main)
        finish()
    }
}
