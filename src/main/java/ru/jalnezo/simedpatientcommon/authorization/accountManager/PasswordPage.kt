/*
 * Shows the password step of sign-in as a Compose screen and runs the token request behind its
 * button. PasswordPage reads the phone and any preset password from an activity-scoped
 * PhoneConfirmationModel, builds a login from the phone and a stored prefix, and launches
 * passwordPageLogin. passwordPageLogin fetches the token off the main thread, creates the account
 * and hands a result map to onSuccess. Two MutableState flags are shared between the page and the
 * helpers: showLoginProgress marks a request in flight and showPasswordPage marks a finished
 * login, and together they disable the button. passwordPageOnDispose reads the second flag when
 * the page leaves, and passwordScreen wires the page into a navigation graph.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.widget.Toast
import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.LogoutDialog
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun PasswordPage(
    onSuccess: (Map<String, String>) -> Unit,
    onNavigateBack: () -> Unit,
    logout: (() -> Unit)? = null
) {
    // The cast requires a ComponentActivity host, and that activity is also the ViewModel store
    // owner, so the model is shared across the activity's screens and outlives this page.
    val context = LocalContext.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val phoneConfirmationModel: PhoneConfirmationModel = viewModel(viewModelStoreOwner = context)
    val phone by phoneConfirmationModel.phone.collectAsState()
    val password by phoneConfirmationModel.password.collectAsState()
    // Keyed on password: each new password from the model resets the field text, and a null
    // becomes an empty string.
    var passwordText by remember(password) { mutableStateOf(password ?: "") }
    var showResetPasswordConfirmDialog by remember { mutableStateOf(false) }
    // Kept as MutableState objects, not delegated properties, because passwordPageLogin and
    // passwordPageOnDispose write them from outside the composable.
    var showLoginProgress = remember { mutableStateOf<Boolean>(false) }
    val showPasswordPage = remember { mutableStateOf<Boolean>(false) }
    var showResetPasswordPage by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Выкинет наружу, если нажали кнопку назад
    BackHandler {
        // Resets the model with the true argument before leaving; the dispose cleanup below resets
        // it again only if a login had finished.
        phoneConfirmationModel.resetAll(true)
        onNavigateBack.invoke()
    }

    LaunchedEffect(Unit) {
        // Runs for the page's lifetime; only a true value shows a toast.
        phoneConfirmationModel.isPasswordSent().collectLatest {
            passwordSentHandler(context, it)
        }
    }

    // Запрос фокуса на поле ввода пароля происходит через небольшой таймаут.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(250)
        // Focus is requested only when the model supplied no password, so a prefilled field is
        // left unfocused.
        if(password.isNullOrEmpty())
            focusRequester.requestFocus()
    }

    DisposableEffect(Unit) {
        // The helper is called once when the effect starts and returns the object whose dispose
        // runs when the page leaves composition.
        passwordPageOnDispose(phoneConfirmationModel, showPasswordPage)
    }

    if (showResetPasswordConfirmDialog) {
        // The phone is shown after a fixed +7, so phone "123" reads as +7123; accepting only swaps
        // this dialog for the reset-password PhoneConfirmDialog below.
        ConfirmationDialog(
            "Сброс пароля",
            """
                Для подтверждения сброса пароля на телефон +7$phone будет отправлен СМС код.
                После сброса пароля для работы приложения на других устройствах потребуется ввести новый пароль.
                Вы уверены, что хотите сбросить пароль?
            """.trimIndent(),
            onAccept = {
                showResetPasswordConfirmDialog = false
                showResetPasswordPage = true
            },
            onDismiss = {
                showResetPasswordConfirmDialog = false
            }
        )
    }

    // Reachable only from the logout button, which exists only when logout is given; the null
    // check still guards the call.
    if (showLogoutDialog) {
        LogoutDialog(
            onConfirm = {
                showLogoutDialog = false
                if(logout != null) {
                    logout.invoke()
                }
            },
            onDismiss = {
                showLogoutDialog = false
            }
        )
    }

    if(showResetPasswordPage) {
        PhoneConfirmDialog(onDismiss = {
            showResetPasswordPage = false
        }, phone = phone, mode = PhoneConfirmDialogMode.ResetPassword)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(top = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo()
        Text(
            text = "Введите пароль от Вашей учетной записи.",
            modifier = Modifier.padding(vertical = 20.dp),
            color = colorResource(R.color.colorTextSecondary),
            textAlign = TextAlign.Center
        )
        Text("Пароль:", fontWeight = FontWeight.Bold)
        TextEdit(
            passwordText,
            onValueChange = { passwordText = it },
            modifier = Modifier
                .width(200.dp)
                .padding(top = 5.dp, bottom = 20.dp)
                .focusRequester(focusRequester),
            textAlign = TextAlign.Center
        )
        // Disabled while a request runs and after a successful login, so a second tap cannot start
        // another login.
        PrimaryButtonSmall(
            "Дальше",
            enabled = !showLoginProgress.value && !showPasswordPage.value
        ) {
            // Whitespace-only text also counts as no password.
            if (passwordText.isBlank()) {
                context.runOnUiThread {
                    Toast.makeText(context, "Не задан пароль", Toast.LENGTH_LONG).show()
                }
                return@PrimaryButtonSmall
            }

            // Without a phone the click does nothing and shows no message.
            if (phone.isNullOrEmpty()) {
                return@PrimaryButtonSmall
            }

            showLoginProgress.value = true
            // A null prefix fails at the !! below. An empty prefix leaves the login as the bare
            // phone, while prefix "x" turns phone "123" into login "123@x".
            val phonePrefix = TokenPhonePrefixPreferences(context).setPhonePrefix()
            val phoneWithPrefix = phone!!
            // The login is used only as the fallback username in the success map; the request
            // itself is sent with the plain phone.
            val login = phoneWithPrefix + if(phonePrefix!!.isEmpty()) { "" } else { "@$phonePrefix" }
            // Copied so the coroutine keeps the text from the moment of the click even if the
            // field changes afterwards.
            val password = passwordText
            // The scope belongs to this composition, so leaving the page cancels a pending login.
            scope.launch { passwordPageLogin(context, login, password, phoneWithPrefix, onSuccess, showPasswordPage, showLoginProgress) }
        }
        Spacer(Modifier.height(10.dp))
        // Turning off enforcement keeps the text button at its own small size instead of padding
        // it to the minimum touch target.
        CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
            TextButton({ showResetPasswordConfirmDialog = true }) {
                Text("Сбросить пароль", style = TextStyle(fontSize = 14.sp))
            }
        }
        if (logout != null) {
            // The weight takes the column's remaining height, pushing the logout button toward the
            // bottom.
            Spacer(Modifier.weight(0.9f))
            TextButton({ showLogoutDialog = true }, modifier = Modifier.padding(bottom = 10.dp)) {
                Text("Завершить работу с приложением", style = TextStyle(fontSize = 14.sp))
            }
        }
    }
}

/**
 * Keys of the map handed to onSuccess after a token is received (the same as PasswordFragment's).
 */
private const val TOKEN_KEY = "token"
private const val USERNAME_KEY = "username"
private const val PASSWORD_KEY = "password"
private const val PHONE_KEY = "phone"

/**
 * Tells the user that the new password has been sent by SMS once the model reports it.
 */
fun passwordSentHandler(context: Context, sent: Boolean?) {
    // Null and false are both ignored.
    if (sent == true) {
        Toast.makeText(context, "Пароль отправлен в СМС", Toast.LENGTH_LONG).show()
    }
}

/**
 * Cleanup of the password page: the activity-scoped model forgets the phone and password, and the
 * page's "done" flag is cleared.
 */
fun passwordPageOnDispose(model: PhoneConfirmationModel, showPasswordPage: MutableState<Boolean>): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // The model is reset only after passwordPageLogin has set the flag on a successful
            // login; leaving the page any other way keeps its phone and password.
            if (showPasswordPage.value) {
                model.resetAll()
            }
            showPasswordPage.value = false
        }
    }
}

/**
 * Requests a token for the phone and password (TokenHTTPLoader adds the stored phone prefix to the
 * phone itself), stores the Android account with the token, and hands the token, login, password
 * and phone to onSuccess. showPasswordPage stays true after a success, so the button stays
 * disabled while the page leaves; showLoginProgress is cleared in every case.
 */
suspend fun passwordPageLogin(
    context: Activity,
    login: String,
    password: String,
    phone: String,
    onSuccess: (Map<String, String>) -> Unit,
    showPasswordPage: MutableState<Boolean>,
    showLoginProgress: MutableState<Boolean>
) {
    val tokenModel = try {
        // Both the HTTP call and the account creation run on the IO dispatcher; the block yields
        // the token model, or null when the response has no data.
        withContext(Dispatchers.IO) {
            val response = TokenHTTPLoader.login(context, phone, password)
            val token = response.data
            if (token?.access_token != null) {
                // The account is created only when an access token came back, and it is named by
                // the phone rather than the login.
                AccountUtils.getInstance(context.applicationContext).createAccount(phone, password, token.access_token)
            }
            token
        }
    } catch (e: Exception) {
        null
    }
    // Runs after withContext returns, back on the launching scope's dispatcher, so the state write
    // does not happen on the IO thread.
    showLoginProgress.value = false
    if (tokenModel?.access_token == null) {
        context.runOnUiThread {
            Toast.makeText(context, "Ошибка. Неверный логин или пароль", Toast.LENGTH_LONG).show()
        }
        return
    }
    // Set before onSuccess, so the dispose cleanup resets the model once navigation removes the
    // page.
    showPasswordPage.value = true
    // The username falls back to the login, for example "123@x", when the token carries no
    // userName.
    onSuccess(
        mapOf(
            TOKEN_KEY to tokenModel.access_token,
            USERNAME_KEY to (tokenModel.userName ?: login),
            PASSWORD_KEY to password,
            PHONE_KEY to phone
        )
    )
}

/**
 * The "password" step of RegistrationSequence: after a successful login the account's phone is
 * written back to the sequence and the personal data step replaces the phone and password steps.
 */
@Composable
fun passwordScreen(
    utils: AccountAuthenticator,
    activity: Activity,
    controller: NavHostController,
    phone: String,
    onPhone: (String) -> Unit
) {
    // The phone passed back prefers utils.phone, then the map's phone, then the phone this screen
    // was given. Back pops the stack and finishes the activity when nothing was left to pop.
    PasswordPage(
        onSuccess = { data ->
            onPhone(utils.phone ?: data[PHONE_KEY] ?: phone)
            controller.navigate("personal_data") {
                // Popping "phone" inclusively also drops this password entry, so back from
                // personal data returns to neither step.
                popUpTo("phone") { inclusive = true }
            }
        },
        onNavigateBack = {
            if (!controller.popBackStack()) activity.finish()
        }
    )
}
