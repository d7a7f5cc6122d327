/*
 * Shows the registration screen that collects a phone number, checks it locally and opens a
 * confirmation dialog for it. Typed text goes through PhoneInput into the phone state. The button
 * or the keyboard Done action then passes it to onTapConfirmButton, which either raises the dialog
 * or flags an error. Progress is read from the activity-scoped PhoneConfirmationModel: its
 * isPhoneConfirmed flow fires onSuccess, and its requestBlockedSecs countdown locks both send
 * paths. phoneScreen turns that success into navigation, and a settings broadcast can change the
 * validation mode that picks the button label.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2 as SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun PhoneRegistration(
    onSuccess: () -> Unit
){

    // The cast throws if the composition is not hosted by a ComponentActivity, and using the
    // activity as store owner makes every caller with that owner share one PhoneConfirmationModel
    // instance.
    val context = LocalContext.current as ComponentActivity
    // Despite its name this holds creation extras, not a factory: the activity's defaults when it
    // offers them, otherwise empty ones.
    val factory = if (context is HasDefaultViewModelProviderFactory) {
        context.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }

    val phoneConfirmationModel = viewModel<PhoneConfirmationModel>(
        viewModelStoreOwner = context,
        extras = factory
    )

    val isPhoneConfirmed by phoneConfirmationModel.isPhoneConfirmed.collectAsState()
    val requestBlockedSec by phoneConfirmationModel.requestBlockedSecs.collectAsState()
    // Данные об организации
    val clinic by ClinicRepository.getInstance(context).defaultClinic.collectAsState()

    // Seeded once from the model's stored phone, or empty when that is null; later model changes
    // do not reach this field because remember keeps the first value.
    var phone by remember { mutableStateOf(phoneConfirmationModel.phone.value ?: "") }
    var phoneError by remember { mutableStateOf(false) }
    var showPhoneConfirmDialog by remember { mutableStateOf(false) }
    // Read once with a default of 1 when the option is unset; after that only the broadcast
    // receiver below changes it.
    val phoneValidationMode = remember { mutableIntStateOf(
        SettingsManager.getIntOption(context, SettingType.PhoneValidationMode, 1)
    ) }


    // Accepts exactly ten digits, so "9001234567" opens the dialog, while "900123456" (nine
    // digits) sets the error flag and shows a toast.
    val onTapConfirmButton = {it: String ->
        if (it.length == 10 && it.all { it.isDigit() }) {
            phoneError = false
            showPhoneConfirmDialog = true
        } else {
            phoneError = true
            context!!.runOnUiThread { Toast.makeText(context, "Проверьте корректность номера телефона", Toast.LENGTH_LONG).show() }
        }
    }

    // Подписываемся на широковещательные сообщения об изменении настроек приложения
    val settingsUpdatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context != null) {
                    // Writing the int state recomposes the screen, so the button label follows the
                    // new mode without reopening the screen.
                    phoneValidationMode.intValue = SettingsManager.getIntOption(context, SettingType.PhoneValidationMode)
                }
            }
        }
    }
    // Keyed on Unit, so the receiver is registered once on entering composition and unregistered
    // on leaving; the remembered receiver keeps the same instance, which unregisterReceiver needs
    // to match the registration.
    DisposableEffect(Unit) {
        val filter = IntentFilter("ru.jalnezo.SETTINGS_UPDATED_BROADCAST")

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app itself.
        ContextCompat.registerReceiver(
            context,
            settingsUpdatesReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        onDispose {
            context.unregisterReceiver(settingsUpdatesReceiver)
        }
    }

    // Reruns whenever the flag changes but acts only on true; if the model is already confirmed on
    // first composition, onSuccess runs at once.
    LaunchedEffect(isPhoneConfirmed) {
        if (isPhoneConfirmed) {
            onSuccess()
        }
    }


    if (showPhoneConfirmDialog) {
        // The dialog's own success callback is empty, so this screen reacts to confirmation only
        // through isPhoneConfirmed.
        PhoneConfirmDialog(
            onDismiss = { showPhoneConfirmDialog = false },
            onSuccess = {},
            phone = phone,
            mode = PhoneConfirmDialogMode.ConfirmPhone
        )
    }


    Column (
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(top = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo()

        Text(text = "Регистрация", modifier = Modifier.padding(top = 20.dp), fontSize = 24.sp)
        Column(
            modifier = Modifier
                .padding(vertical = 20.dp)
                .width(300.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SecondaryText("Номер телефона:")
            // Any edit clears the error highlight left by a failed check.
            PhoneInput(
                value = phone,
                onValueChanged = {phone = it; phoneError = false},
                onDone = {if (requestBlockedSec <= 0) onTapConfirmButton(phone)},
                isError = phoneError
            )
        }

        PrimaryButtonSmall(
            text = if (phoneValidationMode.intValue == 2) "Запросить проверочный код" else "Получить код в СМС",
            onClick = {onTapConfirmButton(phone)},
            enabled = requestBlockedSec <= 0
        )

        // The countdown text appears only while the cooldown is positive and disappears at zero.
        if (requestBlockedSec > 0) {
            SecondaryText(
                text = "Отправка следующего кода возможна через $requestBlockedSec сек.",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 20.dp),
                textAlign = TextAlign.Center
            )
        }

        // The weighted spacer takes the free height, pushing the privacy link toward the bottom.
        Spacer(Modifier.weight(0.9F))

        // Если можно открыть Политику конфиденциальности - показываем ссылку
        clinic?.privacyPolicyLink?.let { link ->
            if (link.isNotBlank()) {
                // A fixed 48 dp height followed by wrapContentHeight centres the text vertically
                // inside a 48 dp tap area.
                ClickableText(
                    text = "Политика конфиденциальности",
                    modifier = Modifier
                        .height(48.dp)
                        .wrapContentHeight()
                ) {
                    // Открываем ссылку в браузере
                    context.startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(link) })
                }
            }
        }
    }
}




@Composable
private fun PhoneInput(value: String, onValueChanged: (String) -> Unit, onDone: () -> Unit, isError: Boolean = false) {
    // Input keeps only its digits, at most 10. A whole number given with its country code loses
    // the code, e.g. "+7 900 123-45-67" becomes "9001234567"; a digit typed after a full number
    // is dropped. The mask has 10 slots shown after "+7
    // (".
    TextEdit(value, { typed ->
        val digits = typed.filter { it.isDigit() }
        // The last check tells a pasted full number apart from a digit typed after a full one.
        // With value "7900123456" and "1" typed, digits are "79001234561", and their first ten
        // equal the value, so the code is kept and take(10) drops the "1". A pasted "+7 900
        // 123-45-67" differs, so its leading 7 is removed.
        val withCode = digits.length == 11 && digits[0] in "78" && digits.take(10) != value
        onValueChanged((if (withCode) digits.drop(1) else digits).take(10))
    },
        visualTransformation = MaskVisualTransformation("###) ###-##-##", "+7 (", true),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone()}),
        isError = isError)
}

/**
 * The "phone" step of RegistrationSequence: once the phone is confirmed by its code the password
 * step follows.
 */
@Composable
fun phoneScreen(controller: NavHostController) {
    // launchSingleTop stops a repeated success from stacking a second "password" destination on
    // top of the first.
    PhoneRegistration(
        onSuccess = {
            controller.navigate("password") { launchSingleTop = true }
        }
    )
}
