/*
 * Shows the patient's e-mail in a field that can be edited and sent, and guides the user through
 * confirming it. Values loaded and sent by UserEmailViewModel come in as collected flows, and
 * local state tracks the screen: the text (mail), read-only or editing, and whether confirmation
 * is pending. The pencil button or the dialog's decline action saves a snapshot and switches to
 * editing. Done runs sendEmail, while Cancel or Back restores the snapshot. While confirmation is
 * pending, tapping the field opens a hint dialog, which leads to a code-entry dialog. When sending
 * or confirming succeeds, the activity-wide UserDataViewModel refreshes.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextMicro
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.theme.PrimaryColor

@Composable
fun UserEmailEdit(user: UserDataModel) {

    // The cast throws ClassCastException unless the composition is hosted directly by a
    // ComponentActivity; the activity is needed as a view-model owner and for posting toasts.
    val activity = LocalContext.current as ComponentActivity
    val controller = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }

    // Scoped to the activity, so this instance is shared with other screens of the same activity,
    // and calling update() here refreshes their user data too.
    val userVM: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    // Uses the default owner (the nearest one in composition), unlike userVM above.
    val emailModel: UserEmailViewModel = viewModel()

    val userEmail by emailModel.email.collectAsState()
    val isLoading by emailModel.isLoading.collectAsState()
    val isEmailError by emailModel.isError.collectAsState()
    val isEmailValid by emailModel.isEmailValid.collectAsState()
    val emailSendError by emailModel.emailSendError.collectAsState()
    val isSendSuccess by emailModel.isSendSuccess.collectAsState()
    val isSending by emailModel.isSending.collectAsState()

    val mail = remember(userEmail) { mutableStateOf(user.Email ?: userEmail) }
    // Snapshot of the text taken when editing starts; it is reset to null whenever a different
    // user object arrives.
    val previousText = remember(user) { mutableStateOf<String?>(null) }
    val isReadOnly = remember(user) { mutableStateOf(true) }
    // Pending only when an address exists and is not confirmed; with Email null no confirmation UI
    // appears.
    val isNeedConfirm =
        remember(user) { mutableStateOf(user.Email != null && !user.IsEmailConfirmed) }
    // Snapshot of isNeedConfirm, restored on Cancel or Back because editing clears the flag.
    val previousNeedConfirm = remember { mutableStateOf(false) }
    // Set only after a send is accepted from this screen, so errors or success flags left over
    // from loading do not trigger toasts, dialogs or refreshes.
    val isEmailSent = remember { mutableStateOf(false) }
    // Rebuilt whenever isSendSuccess changes, so the code dialog opens on its own once an accepted
    // send later reports success.
    val showEmailConfirmDialog = remember(isSendSuccess) { mutableStateOf(isEmailSent.value && isSendSuccess) }
    val showEmailNeedConfirmDialog = remember { mutableStateOf(false) }
    val emailChangeInteractionSource = remember { MutableInteractionSource() }
    // Focus state of the text field; together with editing mode it decides whether Back is
    // intercepted.
    val editEmailIsFocused by emailChangeInteractionSource.collectIsFocusedAsState()

    // The view model's Boolean result becomes the read-only flag: true means the send was
    // accepted, so editing ends and confirmation becomes pending, while false keeps the field
    // editable for correction.
    fun sendEmail() {
        isReadOnly.value = emailModel.sendEmail(user, mail.value)

        if (isReadOnly.value) {
            isEmailSent.value = true
            isNeedConfirm.value = true
            // Releasing the requester and force-clearing focus removes the cursor and lets the
            // keyboard close.
            focusRequester.freeFocus()
            focusManager.clearFocus(true)
        }
    }

    // While the e-mail is unconfirmed, tapping the field shows the confirmation hint dialog
    LaunchedEffect(isNeedConfirm.value) {
        // collect never completes, so it runs until the key changes; when isNeedConfirm flips, the
        // effect is cancelled and the listener stops, which keeps taps in edit mode from opening
        // the dialog.
        if (isNeedConfirm.value) {
            emailChangeInteractionSource.interactions.collect {
                // Release is emitted at the end of a completed tap, so a cancelled press does not
                // open the dialog.
                if (it is PressInteraction.Release) {
                    showEmailNeedConfirmDialog.value = true
                }
            }
        }
    }

    // Also runs on first composition with false. The 200 ms pause gives a closing dialog time to
    // hand focus back before the keyboard is hidden.
    LaunchedEffect(showEmailConfirmDialog.value) {
        if (!showEmailConfirmDialog.value) {
            delay(200)
            controller?.hide()
        }
    }

    // Loads the e-mail once per patient id; re-composition with the same id does not reload, and
    // nothing needs cleanup.
    DisposableEffect(user.PatientId) {
        emailModel.getUserEmail(user)

        onDispose { }
    }

    // Re-runs on each new error value; a null error or a send not started here shows nothing.
    LaunchedEffect(emailSendError) {
        if (isEmailSent.value) {
            emailSendError?.also {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity, it,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    // Refreshing the shared user data brings in a new UserDataModel, which rebuilds the user-keyed
    // state above.
    LaunchedEffect(isSendSuccess) {
        if (isEmailSent.value && isSendSuccess) {
            userVM.update()
        }
    }

    // Back is intercepted only while the field is both focused and editable; otherwise the system
    // handles it.
    if (editEmailIsFocused && !isReadOnly.value) {
        BackHandler(onBack = {
            focusRequester.freeFocus()
            focusManager.clearFocus(true)
            mail.value = previousText.value
            isNeedConfirm.value = previousNeedConfirm.value
            isReadOnly.value = true
        })
    }

    // Hint dialog shown while the address is unconfirmed, opened by tapping the field or the info
    // icon.
    if (showEmailNeedConfirmDialog.value) {
        ConfirmationDialog(
            title = "Подтверждение e-mail",
            content = {
                PrimaryText(
                    if (user.isEmailConfirmationExpired()) {
                        "Срок действия кода подтверждения истек. Необходимо запросить новый код."
                    } else {
                        // The Russian word for "minute" is chosen by exact value: 1 gives
                        // "минуту", 2 to 4 give "минуты", and anything else, such as 0, 5 or 11,
                        // gives "минут".
                        val minutes = user.minutesToEmailConfirmExpiration
                        "Для подтверждения адреса электронной почты необходимо ввести код, высланный на указанную электронную почту.\n" +
                                "Запросить новый код можно через $minutes " +
                                when (minutes) {
                                    1 -> "минуту"
                                    in 2..4 -> "минуты"
                                    else -> "минут"
                                } + "."
                    }
                )
            },
            onDismiss = remember { { showEmailNeedConfirmDialog.value = false } },
            dismissButtonText = "Изменить e-mail",
            acceptButtonText = if (user.isEmailConfirmationExpired()) "Запросить новый код" else "Ввести код",
            onDecline = remember(isReadOnly, previousText, mail, isNeedConfirm) {
                {
                    // Decline enters editing the same way the pencil button does: take snapshots,
                    // then clear the pending flag so the tap listener stops.
                    showEmailNeedConfirmDialog.value = false
                    isReadOnly.value = false
                    // Focus is requested before read-only is cleared in state; the field becomes
                    // editable on the next recomposition.
                    focusRequester.requestFocus()
                    previousText.value = mail.value
                    previousNeedConfirm.value = isNeedConfirm.value
                    isNeedConfirm.value = false
                }
            },
            onAccept = {
                if (user.isEmailConfirmationExpired()) {
                    // With an expired code, a new one is requested by sending the current address
                    // again.
                    if (mail.value != null) {
                        sendEmail()
                    }
                } else {
                    // A code still valid opens the code-entry dialog instead.
                    showEmailConfirmDialog.value = true
                }

                showEmailNeedConfirmDialog.value = false
            }
        )
    }

    // The code-entry dialog is reused in its e-mail mode, keyed by the patient's barcode from the
    // view model.
    if (showEmailConfirmDialog.value) {
        PhoneConfirmDialog(
            onDismiss = remember(showEmailConfirmDialog) {
                {
                    // Only closes the dialog; the closing effect above then hides the keyboard.
                    showEmailConfirmDialog.value = false
                }
            },
            onSuccess = {
                emailModel.setEmailConfirmed(user)
                isNeedConfirm.value = false
                userVM.update()
                activity.runOnUiThread {
                    // Posted through runOnUiThread, matching the send-error toast above.
                    Toast.makeText(
                        activity,
                        "Адрес электронной почты подтвержден",
                        Toast.LENGTH_LONG
                    ).show()
                }
            },
            barcode = emailModel.getUserBarcode(user.PatientId),
            mode = PhoneConfirmDialogMode.ConfirmEmail
        )
    }

    // Turning off minimum touch-target enforcement keeps the small icons in this row from being
    // padded out to the Material minimum size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight with fill = false lets the field shrink to leave room for the action
            // column. The red outline follows isEmailValid, while the label text and the hidden
            // trailing icon follow isEmailError.
            TextEdit(
                text = mail.value ?: "",
                onChange = remember(mail) { { newText -> mail.value = newText } },
                editable = true,
                verticalAlignment = Alignment.CenterVertically,
                isReadOnly = isReadOnly.value,
                isError = !isEmailValid,
                modifier = Modifier
                    .then(if (isReadOnly.value) Modifier.padding(bottom = 8.dp) else Modifier)
                    .weight(0.9f, fill = false)
                    .focusRequester(focusRequester)
                    .animateContentSize(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                ),
                keyboardActions = KeyboardActions(onDone = { sendEmail() }),
                singleLine = true,
                label = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With an error, the error text takes priority over the label; in edit
                        // mode without an error, no label is shown.
                        Row(
                            modifier = Modifier
                                .padding(top = 15.dp)
                                .weight(0.8f, false)
                        ) {
                            if (isEmailError)
                                PrimaryTextMicro("E-mail указан неверно")
                            else if (isReadOnly.value)
                                PrimaryTextMicro("E-mail")
                        }

                        // The spacer exists only in read-only mode, taking 0.2 of the row width.
                        if (isReadOnly.value) Spacer(modifier = Modifier.weight(0.2f))
                    }
                },
                trailingIcon = if (isEmailError) null else {
                    {
                        // The trailing area is removed entirely while isEmailError is set.
                        Row(
                            modifier = Modifier.padding(vertical = 12.dp, horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A spinner replaces the clear button during loading or sending.
                            if (isLoading || isSending) {
                                CircularProgressIndicator()
                            } else {
                                Image(
                                    modifier = Modifier.clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                    ) {
                                        // Clears the text only; it does not change the mode or
                                        // send anything.
                                        mail.value = ""
                                    },
                                    painter = painterResource(R.drawable.clear),
                                    contentDescription = "",
                                    colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onBackground),
                                )
                            }

                            // Shown while confirmation is pending, giving a second way to open the
                            // hint dialog besides tapping the field.
                            if (isNeedConfirm.value) {
                                Icon(
                                    modifier = Modifier
                                        .padding(start = 2.dp)
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                        )
                                        { showEmailNeedConfirmDialog.value = true },
                                    imageVector = Icons.Rounded.Info,
                                    tint = MaterialTheme.colorScheme.error,
                                    contentDescription = "",
                                )
                            }
                        }
                    }
                },
                interactionSource = emailChangeInteractionSource,
            )

            // Holds two fading action groups: the pencil in read-only mode, and Done plus Cancel
            // while editing.
            Box(
                modifier = Modifier
                    .height(IntrinsicSize.Max)
                    .offset(y = (-4).dp)
                    .padding(start = 5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fully qualified because the Row/Column scoped overloads of AnimatedVisibility
                // would otherwise be picked inside this scope.
                androidx.compose.animation.AnimatedVisibility(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    visible = isReadOnly.value,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .width(30.dp)
                                .height(60.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = rememberRipple(bounded = false, radius = 17.dp),
                                ) {
                                    // Snapshots are taken before the pending flag is cleared, so
                                    // Cancel can restore both the text and the info icon.
                                    focusRequester.requestFocus()
                                    previousText.value = mail.value
                                    previousNeedConfirm.value = isNeedConfirm.value
                                    isNeedConfirm.value = false
                                    isReadOnly.value = false
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(R.drawable.edit),
                                contentScale = ContentScale.None,
                                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.primary),
                                contentDescription = null,
                            )
                        }
                    }
                }
                // Visible only while editing; the two groups cross-fade as isReadOnly flips.
                androidx.compose.animation.AnimatedVisibility(visible = !isReadOnly.value) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The tint reads the flow's current value directly rather than the
                        // collected isEmailValid. Tapping calls sendEmail just like the keyboard's
                        // Done action.
                        Icon(
                            modifier = Modifier
                                .padding(top = 19.dp)
                                .width(24.dp)
                                .height(24.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = rememberRipple(bounded = false, radius = 17.dp),
                                    onClick = ::sendEmail,
                                ),
                            tint = if (emailModel.isEmailValid.value) PrimaryColor else MaterialTheme.colorScheme.error,
                            imageVector = Icons.Filled.Done,
                            contentDescription = "Done",
                        )

                        // The gap separates Done from Cancel vertically.
                        Spacer(modifier = Modifier.height(12.dp))

                        Icon(
                            modifier = Modifier
                                .width(30.dp)
                                .height(24.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = rememberRipple(bounded = false)
                                ) {
                                    // Restores the snapshot. If editing began without a snapshot,
                                    // previousText can be null, and the field then shows an empty
                                    // string.
                                    mail.value = previousText.value
                                    isReadOnly.value = true
                                    controller?.hide()
                                    focusRequester.freeFocus()
                                    focusManager.clearFocus(true)
                                    controller?.hide()
                                    // Restoring the pending flag restarts the tap listener and
                                    // brings back the info icon.
                                    isNeedConfirm.value = previousNeedConfirm.value
                                },
                            imageVector = Icons.Rounded.Close,
                            tint = MaterialTheme.colorScheme.primary,
                            contentDescription = "Cancel",
                        )
                    }
                }
            }
        }
    }
}
