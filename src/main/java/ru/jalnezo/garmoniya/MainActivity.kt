/*
 * Starts the Garmoniya app's Compose UI. onCreate first reads the branch setting, then schedules
 * the background poll for the current user's new messages, and then sets the content: the main
 * screen inside the PIN lock, all inside the clinic theme. onNewIntent stores each later intent
 * before passing it on, so code that reads getIntent() sees the newest one. GarmoniyaTheme maps
 * the shared colour resources onto a light Material colour scheme.
 */
package ru.jalnezo.garmoniya

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.fragment.app.FragmentActivity
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.notifications.service.BackgroundAlarmManagerCreator
import ru.jalnezo.simedpatientcommon.pinlock.PinLock
import ru.jalnezo.simedpatientcommon.start.MainScreen
import ru.jalnezo.simedpatientcommon.R as CommonR

/**
 * The main activity of the Garmoniya app: the main screen behind the PIN lock. Push taps that
 * reach the running activity come as new intents; MainScreen opens their target. A
 * FragmentActivity, so the main screen can show the clinic-authorization bottom sheet.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 0 in the settings means all branches of the clinic
        val singleBranch = DataPathDefault.branchIdLoadFromXml(this).takeIf { it != 0 }
        // The message poll, as the older main activity set it: the current user's new messages (it replaces a set one).
        UserDataManager.getInstance(this).LoadFromDB().getCurrentUser()?.let { user ->
            BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(applicationContext, GetMessagesRequest().apply {
                // The request and the alarm exist only when the database holds a current user;
                // otherwise the whole block is skipped and no poll is scheduled.
                onlyNew = true
                phone = user.Phone
                // medorgId must be set before barcode, because the barcode lookup on the next line
                // reads this property of the request.
                medorgId = ClinicDataManager.getInstance(this@MainActivity).getApplicationClinicId()
                barcode = UserDataManager.getInstance(this@MainActivity).getBarcodeObserver(medorgId, user.PatientId)
            })
        }
        // The theme is outermost, so both the PIN lock and the main screen read the clinic colour
        // scheme.
        setContent {
            GarmoniyaTheme {
                PinLock {
                    // singleBranch is null when branch_id is 0, so the screen covers every branch;
                    // a branch_id of 5 gives 5 and limits it to that branch.
                    MainScreen(
                        singleBranch = singleBranch,
                        branchAdditionalInfo = clinicMissionsInfo,
                        bonusCard = clinicCardImage
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // The listeners (MainScreen's) get the intent from super; getIntent() then gives the newest one.
        setIntent(intent)
        super.onNewIntent(intent)
    }
}

/** The app's Material theme in the clinic's colours. */
@Composable
private fun GarmoniyaTheme(content: @Composable () -> Unit) {
    // surface is fixed to white rather than taken from a resource, and every colour not passed
    // here keeps lightColorScheme's default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(CommonR.color.colorPrimary),
            onPrimary = colorResource(CommonR.color.colorWhite),
            secondary = colorResource(CommonR.color.colorSecondary),
            background = colorResource(CommonR.color.colorBackground),
            surface = Color.White,
        ),
        content = content
    )
}
