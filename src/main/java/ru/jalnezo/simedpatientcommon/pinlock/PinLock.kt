/*
 * Wraps the app's content in a composable that slides a PIN screen over it and runs a create,
 * confirm and unlock flow. Remembered Compose state (mode, the pending new PIN and the lock flag)
 * is shared by the lifecycle effects, two broadcast receivers and the checkPin callback given to
 * PinLockScreen. The receivers are registered on ON_START and unregistered on ON_STOP, so
 * broadcasts take effect only while the activity is started. Each time the lock clears,
 * PinLockManager's last-active time is refreshed.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/* Компонент PinLock создает защиту для переданного приложения/контента.
Оборачивает основной контент приложения, управляет блокировкой экрана
и запросом PIN-кода.

===Основные функции:

1. Первичная настройка PIN-кода
    Если PIN-код еще не задан, предлагает создать его

2. Блокировка экрана:
    При возобновлении блокирует приложение, если этого требует PinLockManager
    Блокирует экран по широковещательному сообщению ru.jalnezo.LOCK_SCREEN
    По сообщению ru.jalnezo.PIN_RESET переходит к созданию нового PIN-кода

===Параметры:
    enabled: Включение/выключение защиты PIN-кодом
    pinLength: Длина PIN-кода
    onPinCreated: Обработчик установки PIN-кода
*/

@Composable
fun PinLock(
    enabled: Boolean = true,
    pinLength: Int = 4,
    onPinCreated: (() -> Unit)? = null,
    content: @Composable () -> Unit
){
    val scope = rememberCoroutineScope()
    // The cast throws ClassCastException unless the composable is hosted in a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    val pinLockManager = remember { PinLockManager.getInstance(activity) }

    // Holds the first entry from CreatePin until ConfirmPin compares the second entry against it.
    var newPin by remember { mutableStateOf("") }
    // Chosen once, from whether a PIN is already stored; after that it changes only through
    // checkPin and the reset receiver.
    var mode by remember {
        mutableStateOf(
            if (pinLockManager.isPinExists()) PinLockMode.UnlockPin
            else PinLockMode.CreatePin
        )
    }
    // Starts locked when PinLockManager says the lock is due, or when no PIN exists yet, so a
    // first run opens straight into PIN creation.
    var lockScreen by remember {
        mutableStateOf(
            (pinLockManager.shouldLockScreen()) || (mode == PinLockMode.CreatePin)
        )
    }

    val lockBroadcastReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The lock broadcast is ignored during creation and confirmation, so it cannot
                // interrupt setting up a PIN.
                if((mode == PinLockMode.UnlockPin)&&(enabled)) { lockScreen = true }
            }
        }
    }

    val pinResetBroadcastReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only the mode changes here. lockScreen keeps its value, and the ON_RESUME check
                // skips itself while the mode is not UnlockPin.
                mode = PinLockMode.CreatePin
            }
        }
    }


    // Re-checks the lock only once a PIN is established; during create or confirm the lock stays
    // as it is.
    LifecycleEventEffect(event = Lifecycle.Event.ON_RESUME) {
        if(mode == PinLockMode.UnlockPin) {
            lockScreen = pinLockManager.shouldLockScreen()
        }
    }

    LifecycleEventEffect(event = Lifecycle.Event.ON_START) {
        ContextCompat.registerReceiver(
            activity,
            lockBroadcastReceiver,
            IntentFilter("ru.jalnezo.LOCK_SCREEN"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            activity,
            pinResetBroadcastReceiver,
            IntentFilter("ru.jalnezo.PIN_RESET"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // Leaving the app starts the inactivity period after which the PIN is asked again.
        if (!lockScreen) pinLockManager.updateLastActive()
        // Pairs with the two registrations made in ON_START.
        activity.unregisterReceiver(lockBroadcastReceiver)
        activity.unregisterReceiver(pinResetBroadcastReceiver)
    }

    // Runs on first composition and on every change of lockScreen. An unlocked state stamps the
    // activity time, for example right after a correct PIN.
    LaunchedEffect (lockScreen) {
        if(!lockScreen) pinLockManager.updateLastActive()
    }

    Box (contentAlignment = Alignment.TopStart) {
        content()
        // Entering slides up from one full height below over 500 ms. Exiting waits 250 ms and then
        // slides down over 500 ms.
        AnimatedVisibility(
            visible = (enabled)&&(lockScreen),
            enter = slideInVertically (
                initialOffsetY = { it },
                animationSpec = tween(durationMillis = 500)
            ),
            exit = slideOutVertically (
                targetOffsetY = { it },
                animationSpec = tween(durationMillis = 500, delayMillis = 250)
            )
        ){
            // checkPin returns true when an entry is accepted and false when it is rejected.
            PinLockScreen(
                mode = mode,
                pinLength = pinLength,
                checkPin = { input ->
                    var result = true
                    when(mode){
                        PinLockMode.CreatePin -> {
                            // The first entry is always accepted and is kept for the confirmation
                            // step.
                            newPin = input
                            mode = PinLockMode.ConfirmPin
                        }
                        PinLockMode.ConfirmPin -> if (newPin == input) {

                            // If setPin reports failure, the screen stays locked.
                            lockScreen = !pinLockManager.setPin(input)

                            // Switching to UnlockPin after 500 ms keeps the confirm mode on screen
                            // while the overlay's exit begins.
                            scope.launch { delay(500)
                                mode = PinLockMode.UnlockPin
                            }
                            onPinCreated?.invoke()
                        }
                        else{
                            // On a mismatch the flow restarts at creation, and the next CreatePin
                            // entry overwrites newPin.
                            mode = PinLockMode.CreatePin
                            result = false
                        }
                        PinLockMode.UnlockPin -> {
                            // The verification result is both returned and used to clear the lock
                            // on success.
                            result = pinLockManager.verifyPin(input)
                            lockScreen =!result
                        }
                        else -> {}
                    }
                    result
                }
            )
        }
    }
}
