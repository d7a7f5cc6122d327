/*
 * Shows a bottom-anchored dialog where the user enters a four-digit confirmation code for the
 * action chosen by PhoneConfirmDialogMode. PhoneConfirmDialog owns the typed code and drives an
 * activity-scoped PhoneConfirmationModel. It requests a code when the mode is set, sends the input
 * to the matching confirm call, clears the input after an error and closes on success.
 * ConfirmDialogContent lays out the logo, prompt, CodeEdit, error text and, when the server
 * already supplied a code, a Continue button. CodeEdit keeps only digits and draws one underlined
 * slot per digit, highlighting the cursor slot.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Requests focus, ignoring the failure when the field is not attached yet (the window gained focus
 * before the field was laid out).
 */
fun FocusRequester.safeRequestFocus() {
    // requestFocus throws IllegalStateException while the requester is not attached to a focusable
    // node. That case is swallowed so the next window-focus change can try again.
    try {
        requestFocus()
    } catch (e: IllegalStateException) {
        // not attached yet
    }
}

@Composable
private fun CodeEdit(
    digits: Int = 4,
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalWindowInfo.current
    // snapshotFlow emits the current value and then every change, so focus is requested when the
    // dialog first opens with a focused window and again each time the window regains focus.
    LaunchedEffect(focusManager) {
        snapshotFlow { focusManager.isWindowFocused }.collect {
            if (it) focusRequester.safeRequestFocus()
        }
    }
    // This is rebuilt on every recomposition with the selection collapsed at the end. The caret
    // therefore cannot move into the middle, and edits always happen at the tail.
    val tfValue = TextFieldValue(
        text = value,
        selection = TextRange(value.length)
    )
    // The Done key submits only when exactly four characters are present, then still runs the
    // default Done handling.
    BasicTextField(
        value = tfValue,
        onValueChange = {
            if (it.text.length <= digits) {
                // The length check runs on the raw text before filtering, so an over-long input is
                // dropped whole rather than trimmed. With digits 4, pasting "12a3" passes and
                // stores "123", while "12345" leaves the value unchanged.
                onValueChange(it.text.filter { ch -> ch.isDigit() })
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                if (value.length == 4)
                    onSubmit()
                defaultKeyboardAction(ImeAction.Done)
            },
        ),
        modifier = Modifier.focusRequester(focusRequester),
        singleLine = true,
        decorationBox = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(15.dp)
            ) {

                for (i in 0..<digits) {
                    val char = if (i >= value.length) "" else value[i].toString()
                    // The highlighted slot is the next empty one, or the last slot once all are
                    // filled. With digits 4, "12" highlights slot 2 and "1234" highlights slot 3.
                    // A highlighted slot gets a 3 dp primary-colored underline with a 5 dp gap
                    // instead of a 1 dp black line with a 6 dp gap.
                    val isCusor = i == value.length || (value.length == digits && i == digits - 1)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(
                            if (isCusor) 5.dp else 6.dp
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(char, fontSize = 30.sp)
                        Box(
                            modifier = Modifier
                                .width(50.dp)
                                .height(if (isCusor) 3.dp else 1.dp)
                                .background(if (isCusor) colorResource(R.color.colorPrimary) else Color.Black)
                        )
                    }

                }
            }
        }
    )

}

@Composable
fun ConfirmDialogContent(
    isSMSMode: Boolean,
    serverCode: String?,

    code: String,
    onCodeChanged: (String) -> Unit,

    error: String?,
    onSubmit: () -> Unit,
) {
    // Holds 1 while an error is present and 0 otherwise. It is the Crossfade target used when
    // there is no server code.
    var errorOpacity by remember { mutableStateOf(0f) }
    LaunchedEffect(error) {
        errorOpacity = if (error == null) 0f else 1f
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 7.dp, vertical = 15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            null,
            modifier = Modifier.width(170.dp),
            contentScale = ContentScale.FillWidth
        )
        Text(
            if (isSMSMode) "Укажите код из смс-сообщения" else "Ожидайте входящего телефонного звонка, в котором Вам будет сообщен проверочный код",
            textAlign = TextAlign.Center,
            fontSize = if (isSMSMode) 23.sp else 20.sp
        )
        CodeEdit(
            value = code,
            onValueChange = onCodeChanged,
            onSubmit = onSubmit
        )
        // With a server code, the error animates in and out and a Continue button is shown,
        // enabled only at exactly four characters. Without a server code, no button is drawn.
        if (serverCode != null) {
            AnimatedVisibility(visible = error != null) {
                PrimaryTextError(
                    error ?: ""
                )
            }
            PrimaryButton(
                "Продолжить",
                enabled = code.length == 4,
                onClick = onSubmit
            )
        } else {
            // The error text is always composed and only faded through alpha, so its space in the
            // column stays reserved even when there is no error.
            Crossfade(errorOpacity, label = "") { opacity ->
                PrimaryTextError(
                    error ?: "", modifier = Modifier
                        .alpha(opacity)
                )
            }
        }
    }
}

@Composable
fun PhoneConfirmDialog(
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit = {},
    phone: String? = null,
    mode: PhoneConfirmDialogMode,
    codeChanged: (String) -> Unit = {},
) {
    // The cast throws unless the context is a ComponentActivity. That activity becomes the
    // ViewModel store, so every call here with that activity gets the same PhoneConfirmationModel
    // until it is reset on dispose.
    val context = LocalContext.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val viewModel: PhoneConfirmationModel = viewModel(viewModelStoreOwner = context)
    // The state object itself, not just its value, is passed to PhoneConfirmDialogBody. This lets
    // the body write the code that the effects below observe.
    val inputCodeState = remember { mutableStateOf("") }
    var inputCode by inputCodeState
    var isRetryCode by remember { mutableStateOf(false) }

    val codeError by viewModel.codeError.collectAsState()
    val serverCode by viewModel.code.collectAsState()
    val isSuccess by viewModel.isSuccess.collectAsState()

    // Maps the mode to its confirm call. ResetPassword and ConfirmPhone throw NullPointerException
    // if phone is null, and any other mode does nothing.
    val onSubmit: () -> Unit = {
        when (mode) {
            PhoneConfirmDialogMode.SignDocument -> viewModel.confirmSignDocument(inputCode)
            PhoneConfirmDialogMode.DeleteUser -> viewModel.confirmDeleteProfile(inputCode)
            PhoneConfirmDialogMode.ResetPassword -> viewModel.confirmResetPassword(
                phone!!,
                inputCode
            )

            PhoneConfirmDialogMode.ConfirmPhone -> viewModel.confirmRegisterPhone(
                phone!!,
                inputCode
            )

            else -> {

            }
        }
    }
    // Requests a code on first composition and again only if mode changes. The same non-null phone
    // requirement applies here.
    LaunchedEffect(mode) {
        when (mode) {
            PhoneConfirmDialogMode.SignDocument -> viewModel.requestSignDocument()
            PhoneConfirmDialogMode.DeleteUser -> viewModel.requestDeleteProfile()
            PhoneConfirmDialogMode.ResetPassword -> viewModel.requestResetPassword(phone!!)
            PhoneConfirmDialogMode.ConfirmPhone -> viewModel.requestRegisterPhone(phone!!)
            else -> {

            }
        }

    }
    // Copies a server-delivered code into the input, which in turn re-runs the input effect below.
    LaunchedEffect(serverCode) {
        if (serverCode != null) {
            inputCode = serverCode!!
        }
    }
    LaunchedEffect(inputCode) {
        codeChanged(inputCode)
        // Auto-submits a complete code when there is no server code or when retrying after an
        // error. A server-filled code without an error waits for an explicit submit. Any non-empty
        // edit after a failure clears the error. Example: after an error the input is set to "",
        // so neither branch runs and the error stays visible until the first new digit.
        if (inputCode.length == 4 && (serverCode == null || isRetryCode)) {
            onSubmit()
        } else if (inputCode.isNotEmpty() && codeError != null) {
            // если код ошибочный, сбрасываем ошибку
            viewModel.clearError()
        }
    }

    // A failed check empties the input and turns on retry mode. From then on, the fourth digit
    // submits automatically, even if the server supplied the first code.
    LaunchedEffect(codeError) {
        if (codeError != null) {
            // повторно проверяем СМС
            inputCode = ""
            isRetryCode = true
        }
    }

    LaunchedEffect(isSuccess) {
        if (isSuccess) {
            // The keyboard is hidden and the code handed to onSuccess before onDismiss removes the
            // dialog.
            keyboardController?.hide()
            onSuccess(inputCode)
            onDismiss()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Resetting the shared model when the dialog leaves composition keeps an old code,
            // error or success flag out of the next dialog opened in the same activity.
            viewModel.reset()
            focusManager.clearFocus(true)
            keyboardController?.hide()
        }
    }

    // Remembered on keyboardController and onDismiss, so the lambda is rebuilt only when one of
    // them changes.
    val confirmDismiss: () -> Unit = remember(keyboardController, onDismiss) {
        {
            keyboardController?.hide()
            onDismiss()
        }

    }

    // usePlatformDefaultWidth false lets the card span the full screen width minus its own side
    // padding.
    Dialog(
        onDismissRequest = confirmDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The view's parent is cast to DialogWindowProvider to reach the platform window and pin
        // it to the bottom. This runs on every recomposition of the dialog content.
        val view = LocalView.current
        (view.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    end = 15.dp,
                    bottom = if (serverCode == null) 30.dp else 15.dp
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(R.color.colorWhite)
            ),
        ) {
            PhoneConfirmDialogBody(
                viewModel,
                inputCodeState,
                onSubmit,
                serverCode,
                codeError,
            )
        }
    }
}
