/*
 * Shows the registration flow as a navigation host of five screens, starting at the first step the
 * stored account data still lacks. The phone number and patient id are held as state here, so a
 * callback from one screen can set a value that a later screen reads. The clinic id, database and
 * auth manager are fetched once and kept across recompositions. Back presses are caught for the
 * whole flow.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.util.Date
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.start.WelcomePage

@Composable
fun RegistrationSequence(
    openPinCreation : () -> Unit,
    isPinReady: Boolean,
    onShowMainActivity: () -> Unit
) {
    val activity = LocalContext.current as Activity
    val controller = rememberNavController()
    val clinicId = remember { DataPathDefault.clinicIdLoadFromXml(activity) }
    val helper = remember {  ApplicationDataManager.getInstance(activity).database }
    val utils = remember {  ApplicationDataManager.getInstance(activity).authManager }

    var phone by remember { mutableStateOf(utils.phone ?: "") }
    // Falls back to 0 when the database has no main user.
    var patientId by remember { mutableIntStateOf( helper.mainUser?.PatientId ?: 0 ) }

    var backPressedTime by remember { mutableLongStateOf(0) }
    // Both flags are captured once, so the start destination stays fixed even if a token or user
    // appears later.
    val hasToken = remember { utils.token != null }
    val hasUsers = remember { helper.userCount > 0 }

    // A second back press within two seconds closes the app
    BackHandler {
        val currentTime = Date().time
        // Example: a press at 10000 ms only stores the time and shows the toast, and a press at
        // 11500 ms (1500 ≤ 2000) finishes every activity in the task. The nonzero check keeps the
        // very first press from exiting.
        if (backPressedTime != 0L && currentTime - backPressedTime <= 2000) { activity.finishAffinity() }
        else{
            backPressedTime = currentTime
            activity.runOnUiThread {
                Toast.makeText(activity, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // A missing token decides first, so without a token the flow opens at the phone screen
    // whatever the user count.
    val startDestination = when {
        !hasToken -> "phone"
        !hasUsers -> "personal_data"
        else -> "waiting_auth"
    }

    NavHost(
        navController = controller,
        startDestination = startDestination,
        modifier = Modifier.background(Color.White),
        enterTransition = { slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn() },
        exitTransition = { slideOutHorizontally() + fadeOut() },
        popEnterTransition = { slideInHorizontally() + fadeIn() },
        popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() }
    ) {
        composable("phone") { phoneScreen(controller) }
        // The password screen reports the phone back through the callback, which updates the value
        // passed to the personal-data and waiting screens.
        composable("password") { passwordScreen(utils, activity, controller, phone) { phone = it } }
        // The patient id set here is what the waiting screen receives, replacing the main user's
        // id read at start.
        composable("personal_data") { personalDataScreen(phone, activity, controller, openPinCreation) { patientId = it } }
        composable("waiting_auth") { waitingAuthScreen(clinicId, patientId, controller, phone) }
        // Never a start destination, so it is reached only by navigating from another screen.
        composable("welcome") { WelcomePage(isPinReady, onShowMainActivity = onShowMainActivity) }
    }
}
