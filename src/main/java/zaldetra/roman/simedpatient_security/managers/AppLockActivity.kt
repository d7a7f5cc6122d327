/*
 * Shows a full-screen numeric keypad in Compose that either creates a passcode or checks the
 * stored one, depending on the type read from the launching intent. onCreate makes sure
 * LockManager holds an AppLock, enabling one with this activity's own class if none exists. Every
 * later passcode call goes through that shared AppLock. Typed digits build up in composable state,
 * and when their count reaches getPinLength the entry is judged at once: it is stored or checked
 * through AppLock, the last-active time is refreshed on success, and the subclass callbacks
 * receive the running attempt count.
 */
package zaldetra.roman.simedpatient_security.managers

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lock screen: asks for a new passcode (extra AppLock.EXTRA_TYPE = AppLock.ENABLE_PINLOCK:
 * entered, then repeated) or for the stored one (AppLock.UNLOCK_PIN, the default). A subclass
 * reacts to the results and to the "forgot" button; getPinLength gives the number of digits.
 */
abstract class AppLockActivity : AppCompatActivity() {

    /** The user has forgotten the passcode. */
    abstract fun showForgotDialog()

    /** A wrong or unconfirmed passcode; attempts counts the failures on this screen. */
    abstract fun onPinFailure(attempts: Int)

    /** The passcode has been created or accepted; attempts counts the tries on this screen. */
    abstract fun onPinSuccess(attempts: Int)

    /**
     * The same value sizes the row of dots, fills in the digit count in the create prompt and sets
     * the point at which an entry is judged.
     */
    open fun getPinLength(): Int = DEFAULT_PIN_LENGTH

    /**
     * Read from the intent in onCreate. The title treats any value other than ENABLE_PINLOCK as an
     * unlock, while the back handler and the forgot button test for UNLOCK_PIN itself.
     */
    private var type = AppLock.UNLOCK_PIN
    /**
     * Counts judged entries for the life of the activity, not of the composition; the first entry
     * of a new passcode is taken back out again.
     */
    private var attempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN)
        // The lock screen is also its own lock's screen when nothing else has enabled the lock.
        if (LockManager.getInstance().appLock == null) {
            // After this call the manager's lock is set, which the appLock getter below relies on
            // for every passcode call.
            LockManager.getInstance().enableAppLock(this, javaClass)
        }
        setContent { LockScreen() }
    }

    /**
     * Looked up on every use rather than cached, so it follows whichever lock the manager holds at
     * that moment.
     */
    private val appLock: AppLock get() = LockManager.getInstance().appLock!!

    @Composable
    private fun LockScreen() {
        val pinLength = getPinLength()
        // pin holds the digits typed so far, firstPin holds the first entry of a new passcode
        // while it awaits its repeat, and failed switches on the red message. failed is never
        // lowered, so once shown the message stays for this composition.
        var pin by remember { mutableStateOf("") }
        var firstPin by remember { mutableStateOf<String?>(null) }
        var failed by remember { mutableIntStateOf(0) }

        // Unlocking cannot be skipped: back leaves the application instead.
        BackHandler(enabled = type == AppLock.UNLOCK_PIN) { moveTaskToBack(true) }

        // With ENABLE_PINLOCK and length 4 the title asks to create a 4-digit code until a first
        // entry is stored, then asks for the repeat, and goes back to the create prompt after a
        // mismatch clears firstPin.
        val title = when {
            type != AppLock.ENABLE_PINLOCK -> "Введите PIN-код"
            firstPin == null -> "Придумайте PIN-код из $pinLength цифр"
            else -> "Повторите PIN-код"
        }

        val onDigit: (String) -> Unit = { digit ->
            if (pin.length < pinLength) {
                pin += digit
                if (pin.length == pinLength) {
                    val entered = pin
                    // The entry is cleared before it is judged, so the dots empty whether it
                    // passes or fails and the next digit starts a new entry.
                    pin = ""
                    attempts++
                    if (type == AppLock.ENABLE_PINLOCK) {
                        val first = firstPin
                        if (first == null) {
                            firstPin = entered
                            // A first entry is only stored, not judged, so it is not counted:
                            // creating 1357 and repeating 1357 reaches onPinSuccess with attempts
                            // 1.
                            attempts--
                        } else if (first == entered) {
                            // The passcode is stored and the active time refreshed before the
                            // callback, so a subclass that finishes inside onPinSuccess leaves the
                            // lock already updated.
                            appLock.setPasscode(entered)
                            appLock.setLastActiveMillis()
                            setResult(RESULT_OK)
                            onPinSuccess(attempts)
                        } else {
                            // A mismatch drops the first entry as well, so the user must create
                            // the passcode again from the start, not only repeat it.
                            firstPin = null
                            failed++
                            onPinFailure(attempts)
                        }
                    } else if (appLock.checkPasscode(entered)) {
                        appLock.setLastActiveMillis()
                        setResult(RESULT_OK)
                        onPinSuccess(attempts)
                    } else {
                        failed++
                        onPinFailure(attempts)
                    }
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(vertical = 30.dp, horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            val logoId = appLock.logoId
            // Only a positive resource id is drawn; zero or below leaves the logo out.
            if (logoId > 0) {
                Image(painterResource(logoId), null, modifier = Modifier.height(100.dp))
            }
            Text(title, fontSize = 20.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                repeat(pinLength) { index ->
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .border(1.dp, Color.DarkGray, CircleShape)
                            .background(if (index < pin.length) Color.DarkGray else Color.Transparent, CircleShape)
                    )
                }
            }
            if (failed > 0) {
                Text(
                    if (type == AppLock.ENABLE_PINLOCK) "PIN-коды не совпадают" else "Неверный PIN-код",
                    color = Color.Red
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
                // The bottom-left key is empty text with its click disabled, which keeps 0 under 8
                // in a phone-style grid.
                for (row in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "⌫"))) {
                    Row(horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                        for (key in row) {
                            Box(
                                modifier = Modifier
                                    .size(56.dp)
                                    .clickable(enabled = key.isNotEmpty()) {
                                        // Backspace on an empty entry leaves it empty. Digits go
                                        // through onDigit, which ignores them once the entry is
                                        // full.
                                        if (key == "⌫") pin = pin.dropLast(1) else onDigit(key)
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(key, fontSize = 28.sp)
                            }
                        }
                    }
                }
            }
            if (type == AppLock.UNLOCK_PIN) {
                TextButton(onClick = { showForgotDialog() }) {
                    Text("Забыли PIN-код?")
                }
            }
        }
    }

    companion object {
        /**
         * Used by getPinLength unless a subclass overrides it.
         */
        const val DEFAULT_PIN_LENGTH = 4
    }
}
