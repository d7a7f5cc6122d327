package ru.jalnezo.simedpatientcommon.authorization

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import ru.jalnezo.clinicserver.ClinicServer
import kotlin.coroutines.CoroutineContext

/**
 * Effect context for `createEmptyComposeRule(effectContext = MainThreadEffects)`: composition coroutines resume
 * on the main thread, as on a device (the test default resumes them on the thread that finished the `withContext`,
 * and navigation then fails off the main thread). Delays run in real time.
 */
object MainThreadEffects : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/**
 * Forgets the app's singletons that keep the previous test's context (its database, preferences and the token the
 * API client sends), as a new process would.
 */
fun freshAppSingletons() {
    listOf(
        ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager::class.java to "instance",
        ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager::class.java to "instance",
        ru.jalnezo.simedpatientcommon.pinlock.PinLockManager::class.java to "instance",
        ru.jalnezo.simedpatientcommon.core.api.ApiClient::class.java to "_client",
    ).forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
}

private fun post(server: ClinicServer, path: String, json: String): String {
    val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json")
    c.outputStream.use { it.write(json.toByteArray()) }
    return c.inputStream.bufferedReader().readText()
}

/** The phone was registered on another device: returns its password, as the server gave it there. */
fun accountRegisteredElsewhere(server: ClinicServer, phone: String): String {
    val token = MessageDigest.getInstance("MD5").digest((phone + "garmoniya-phone-confirmation").toByteArray())
        .joinToString("") { "%02x".format(it) }
    post(server, "api/Mobile/PhoneConfirmationSec", """{"medorgId":1,"phone":"$phone","token":"$token"}""")
    val answer = post(server, "api/Mobile/CodeConfirmation", """{"medorgId":1,"phone":"$phone","code":"${server.lastSmsCode(phone)}"}""")
    return Regex("\"password_test\"\\s*:\\s*\"(\\d+)\"").find(answer)!!.groupValues[1]
}
