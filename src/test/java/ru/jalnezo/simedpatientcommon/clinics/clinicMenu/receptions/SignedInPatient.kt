package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import ru.jalnezo.clinicserver.ClinicServer
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/**
 * The signed-in state the registration sequence leaves, made the short way: the account, token, clinic card and
 * main patient are made on the server stand-in by the test's own calls (as the app's registration calls them), and
 * stored on the device as the registration flow stores them (Android account, main patient with its card, a PIN).
 */
class SignedInPatient(val phone: String, val barcode: String, val patientId: Int, val token: String)

private val gson = Gson()

private fun call(server: ClinicServer, path: String, body: String, form: Boolean = false): JsonObject {
    val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json")
    c.outputStream.use { it.write(body.toByteArray()) }
    check(c.responseCode == 200) { "$path: ${c.responseCode}" }
    return c.inputStream.use { gson.fromJson(it.reader(), JsonObject::class.java) }
}

/**
 * The app's singletons keep the context (and with it the preferences, database and token) of the test that made
 * them; each test starts them afresh.
 */
fun resetAppSingletons() {
    listOf(
        "core.api.ApiClient" to "_client",
        "core.businessLogic.ApplicationDataManager" to "instance",
        "core.businessLogic.UserDataManager" to "instance",
        "core.businessLogic.WorkersHTTPManager" to "instance",
        "core.businessLogic.ClinicDataManager" to "instance",
        "authorization.accountManager.AccountUtils" to "instance",
        "pinlock.PinLockManager" to "instance",
        "core.repository.ClinicRepository" to "instance",
        "core.actions.ActionsService" to "instance",
    ).forEach { (cls, field) ->
        val f = Class.forName("ru.jalnezo.simedpatientcommon.$cls").getDeclaredField(field)
        f.isAccessible = true
        f.set(null, null)
    }
}

fun signIn(server: ClinicServer, phone: String = "9001234567"): SignedInPatient {
    resetAppSingletons()
    val context = ApplicationProvider.getApplicationContext<Context>()
    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    val md5 = MessageDigest.getInstance("MD5").digest((phone + "garmoniya-phone-confirmation").toByteArray())
        .joinToString("") { "%02x".format(it) }
    call(server, "api/Mobile/PhoneConfirmationSec", """{"medorgId":$clinicId,"phone":"$phone","token":"$md5"}""")
    val password = call(server, "api/Mobile/CodeConfirmation",
        """{"medorgId":$clinicId,"phone":"$phone","code":"${server.lastSmsCode(phone)}"}""")["password_test"].asString
    val token = call(server, "token", "grant_type=password&username=$phone@garmoniya&password=$password", true)["access_token"].asString

    val user = UserDataModel(0, phone, "Иван", "Петров", "Сергеевич", "1985-03-12", "М", true, true, null)
    val reg = call(server, "api/auth/Registration",
        """{"ClinicId":$clinicId,"BranchId":0,"Patient":{"PatientId":0,"Phone":"$phone","Surname":"Петров","Name":"Иван","Patronymic":"Сергеевич","Birthdate":"1985-03-12","Gender":"М"}}""")
    val guid = reg["ActionGUID"].asString
    var check = call(server, "api/auth/CheckAuthorization", """{"GUID":"$guid"}""")
    if (!check["isFinished"].asBoolean) check = call(server, "api/auth/CheckAuthorization", """{"GUID":"$guid"}""")
    val barcode = check["barcode"].asString

    AccountUtils.getInstance(context).createAccount(phone, password, token)
    val users = ApplicationDataManager.getInstance(context).userManager
    val stored = users.AddToDB(user) ?: user
    stored.setClinics(listOf(Clinic_PatientDataModel().apply {
        ClinicId = clinicId; PatientId = stored.PatientId; Barcode = barcode
    }))
    stored.IsAuthorized = true
    ApplicationDataManager.getInstance(context).database.EditPatient(stored)
    users.setMainUser(stored)
    UserDataManager.getInstance(context).LoadFromDB()
    PinLockManager.getInstance(context).setPin("1111")
    // The clinic's data, as the start page leaves it in the database
    val clinics = ClinicRepository.getInstance(context)
    clinics.fetch()
    val until = System.currentTimeMillis() + 10_000
    while (clinics.defaultClinic.value?.branches.isNullOrEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
    // and the clinic's settings
    SettingsManagerV2.loadSettingsAndSaveInDb(context)
    while (SettingsManagerV2.getIntOption(context, SettingType.DenyCancelReceptionRecordHourCount) == 0 &&
        System.currentTimeMillis() < until) Thread.sleep(50)
    return SignedInPatient(phone, barcode, stored.PatientId, token)
}

/** The texts on the screen, for failure messages. */
fun ComposeTestRule.screenTexts(): String = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
    generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
}.joinToString(" | ")

fun ComposeTestRule.waitForText(text: String, timeout: Long = 20_000, substring: Boolean = false) {
    try {
        waitUntil(timeout) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not shown; screen: ${screenTexts()}", e)
    }
}

/** Waits for an enabled node with this text and taps it through its click action (the floating bar may lie over it). */
fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    waitForText(text, substring = substring)
    try {
        waitUntil(10_000) { onAllNodes(hasText(text, substring = substring).and(isEnabled())).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not enabled: " + onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().map { it.config }, e)
    }
    onAllNodes(hasText(text, substring = substring).and(hasClickAction())).onFirst()
        .apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
}

/** The WebViews of all windows (activity, dialogs, bottom sheets). */
fun allWebViews(): List<android.webkit.WebView> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews")
        .apply { isAccessible = true }.get(global) as List<*>
    val found = mutableListOf<android.webkit.WebView>()
    fun walk(v: android.view.View) {
        if (v is android.webkit.WebView) found.add(v)
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    views.filterIsInstance<android.view.View>().forEach { walk(it) }
    return found
}
