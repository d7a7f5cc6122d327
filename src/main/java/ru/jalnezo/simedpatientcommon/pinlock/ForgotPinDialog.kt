/*
 * Shows a dialog that lets a user who forgot the PIN clear it by re-entering the account password.
 * The dialog compares the typed password with the second element of the auth manager's stored
 * credentials, and only does so while an auth token exists. On a match, the PIN is removed, the
 * screen is locked and the dialog dismisses itself. On a mismatch, the field is cleared and a
 * toast appears. The password field briefly shows input through one transformation, then switches
 * to full masking.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun ForgotPinDialog(
    onDismiss: () -> Unit
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The cast assumes the dialog is hosted by a ComponentActivity; the activity serves as the
    // context for the singletons and for runOnUiThread.
    val context = LocalContext.current as ComponentActivity
    val inputPassword = remember { FocusRequester() }

    var password by remember { mutableStateOf("") }

    // The short delay gives the dialog window time to compose the field, so the requester is
    // attached to it before focus is requested.
    LaunchedEffect(Unit) {
        delay(100)
        inputPassword.requestFocus()
    }

    // The keyboard and focus are cleaned up on every way the dialog leaves composition, not only
    // through onDismissRequest.
    DisposableEffect(Unit) {
        onDispose {
            focusManager.clearFocus(true)
            keyboard?.hide()
        }
    }

    // Turning off the platform default width lets the card span the screen, minus its 15dp side
    // padding.
    Dialog(
        onDismissRequest = {
            focusManager.clearFocus(true)
            keyboard?.hide()
            onDismiss()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = colorResource(R.color.colorWhite))
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Введите пароль от учётной записи",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                PasswordInput(
                    password,
                    { password = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(inputPassword)
                )
                // The button is enabled only while the field holds text, so an empty password
                // never reaches the comparison below.
                PrimaryButtonSmall(
                    text = "Подтвердить",
                    enabled = password.isNotEmpty(),
                    onClick = {
                        val dataManager = ApplicationDataManager.getInstance(context)
                        val authManager = dataManager.authManager
                        if (authManager.token != null) {
                            // If the cast fails, this stays null; null can never equal the
                            // non-empty typed password, so a bad credential shape is treated as a
                            // wrong password.
                            var validPassword: String? = null
                            try {
                                validPassword = authManager.credentials.second as String
                            } catch (e: Exception) {
                                // ignore
                            }
                            // When no token exists, none of this branch runs and the click does
                            // nothing.
                            if (validPassword == password) {
                                val pinLockManager = PinLockManager.getInstance(context)
                                // The PIN is removed before the lock is applied, so lockScreen
                                // runs with no PIN set.
                                pinLockManager.removePin()
                                pinLockManager.lockScreen()
                                keyboard?.hide()
                                focusManager.clearFocus(true)
                                onDismiss()
                            } else {
                                // Clearing the field also disables the button until the user types
                                // again.
                                password = ""
                                context.runOnUiThread {
                                    Toast.makeText(context, "Неверный пароль", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}

/**
 * Wraps TextEdit with a masking scheme: after a character is added,
 * PasswordVisualTransformationWithLastCharVisible is used, and about a second after the last
 * change, full masking takes over.
 */
@Composable
private fun PasswordInput(
    value: String,
    onValueChanged: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    var visualTransformation by remember { mutableStateOf<VisualTransformation>(PasswordVisualTransformationWithLastCharVisible()) }
    // This holds the value from before the latest edit, so the effect below can tell whether the
    // text grew.
    var previousValue by remember { mutableStateOf(value) }

    // Keyed on value, this effect restarts on each edit and cancels the pending delay. For
    // example, typing "ab" then "abc" within a second means full masking starts one second after
    // the "c".
    LaunchedEffect(value) {
        if (previousValue.length < value.length) {
            delay(1000)
            // This skips the switch if the coroutine was cancelled during the delay.
            if (isActive)
                visualTransformation = PasswordVisualTransformation()
        }
    }

    TextEdit(
        value,
        {
            // Growth, such as going from "ab" to "abc", selects the last-char transformation. A
            // deletion, or a replacement of equal length, masks fully right away.
            visualTransformation =
                if (value.length < it.length) {
                    PasswordVisualTransformationWithLastCharVisible()
                } else {
                    PasswordVisualTransformation()
                }
            // This is saved before onValueChanged so that, on the next recomposition, the effect
            // compares the old length with the new value.
            previousValue = value

            onValueChanged(it)
        },
        modifier = modifier,
        visualTransformation = visualTransformation,
        textAlign = TextAlign.Center,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
