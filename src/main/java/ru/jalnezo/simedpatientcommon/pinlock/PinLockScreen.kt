/*
 * Shows a PIN entry screen whose digits come from PinKeyboard and collect in currentPin. When the
 * PIN reaches pinLength, the checkPin callback runs. Clearing the PIN after a failed check is
 * handled by LaunchedEffect blocks keyed on state values. A failed check sets checkFailed, which
 * starts a double vibration and is passed to the keypad's shake modifier; that modifier's callback
 * sets the flag back to false. The title pager scrolls to the page of the current mode, and the
 * forgot-PIN dialog is reachable only in UnlockPin mode.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.shake

@Composable
fun PinLockScreen(
    mode: PinLockMode,
    pinLength: Int,
    checkPin: (String) -> Boolean,
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // The vibrator is resolved once and kept across recompositions. On API 31 and above it is the
    // VibratorManager's default vibrator, and on older versions it comes from VIBRATOR_SERVICE. It
    // is null when the service is absent, so every vibrate call uses a safe call.
    val vibrator = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE)
                ?.let { it as VibratorManager }
                ?.defaultVibrator
        } else {
            context.getSystemService(android.content.Context.VIBRATOR_SERVICE)
                ?.let { it as Vibrator }
        }
    }
    var showForgotPinDialog by remember { mutableStateOf(false) }
    var currentPin by remember { mutableStateOf("") }
    var checkFailed by remember { mutableStateOf(false) }

    // There is one pager page per PinLockMode entry, and the page index equals the entry's
    // ordinal. The first mode's title is shown without animation, and later mode changes animate
    // to the new page.
    val titlePager = rememberPagerState(initialPage = mode.ordinal) { PinLockMode.entries.count() }
    LaunchedEffect(mode) {
        titlePager.animateScrollToPage(mode.ordinal)
    }

    // This reruns on every PIN change but acts only when the PIN is complete. For example, with
    // pinLength 4, the fourth digit calls checkPin with the four-digit string. A false result sets
    // checkFailed to true, and after 250 ms the PIN is cleared. The relaunch with the empty PIN
    // then does nothing. Deleting a digit during those 250 ms cancels this coroutine, so the clear
    // is skipped.
    LaunchedEffect(currentPin) {
        if (currentPin.length == pinLength) {
            checkFailed = !checkPin(currentPin)
            delay(250)
            currentPin = ""
        }
    }
    // A wrong PIN is signalled by two short vibration pulses
    LaunchedEffect(checkFailed) {
        // This runs only when checkFailed becomes true. It does not run again until the flag has
        // been reset to false and set true once more.
        if (checkFailed) {
            // Below API 26 the deprecated millisecond overload is used. Either way, each pulse
            // lasts 50 ms and the pulses are 250 ms apart.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(50)
            } else {
                vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            delay(250)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(50)
            } else {
                vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }

    // The key starts as false, so this also runs on first composition. The soft keyboard is
    // therefore hidden 250 ms after the screen appears, as well as after each dialog close.
    LaunchedEffect(showForgotPinDialog) {
        if (!showForgotPinDialog) {
            delay(250)
            keyboardController?.hide()
        }
    }

    if (showForgotPinDialog) {
        ForgotPinDialog(
            onDismiss = {
                showForgotPinDialog = false
            }
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colorResource(R.color.colorWhite),
    ) {
        Column(
            modifier = Modifier
                .padding(vertical = 10.dp, horizontal = 0.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only modes other than UnlockPin get extra bottom padding, and the forgot-PIN button
            // below is shown only in UnlockPin.
            Column(
                modifier = if (mode != PinLockMode.UnlockPin) {
                    Modifier.padding(
                        bottom = 10.dp
                    )
                } else {
                    Modifier
                },
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier.size(dimensionResource(R.dimen.pin_lock_logo_width), dimensionResource(R.dimen.pin_lock_logo_height)),
                    contentScale = ContentScale.Fit,
                )
                // Each page's title text is used as a format pattern with pinLength as its
                // argument.
                HorizontalPager(
                    titlePager,
                ) { page ->
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = String.format(PinLockMode.entries[page].title, pinLength),
                        color = colorResource(R.color.colorBlackText),
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    )
                }
                PinView(currentPin, pinLength)
                if (mode == PinLockMode.UnlockPin) {
                    TextButton(
                        onClick = {
                            showForgotPinDialog = true
                        }
                    ) {
                        Text(stringResource(R.string.forgot_pin_button))
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 50.dp, vertical = 0.dp),
                thickness = 1.dp,
                color = colorResource(R.color.pinlockLightGrayBar),
            )
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .shake(checkFailed) { checkFailed = false },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                PinKeyboard(
                    onPress = { number ->
                        if (currentPin.length < pinLength) {
                            currentPin += number
                        }
                    },
                    onEdit = {
                        currentPin = currentPin.dropLast(1)
                    }
                )
            }
        }
    }
}
