package ru.jalnezo.simedpatientcommon.authorization

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import ru.jalnezo.clinicserver.ClinicServer
import kotlin.coroutines.CoroutineContext

/**
 * Effect context for `createEmptyComposeRule(effectContext = MainThreadEffects)`: composition coroutines resume
 * on the main thread, as on a device (the test default resumes them on the thread that finished the `withContext`,
 * and navigation then fails off the main thread). Delays run in real time (Robolectric stops the clock that
 * kotlinx.coroutines' default delay reads, so it is timed here by the JDK).
 */
@OptIn(InternalCoroutinesApi::class)
object MainThreadEffects : CoroutineDispatcher(), Delay {
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "effect-delays").apply { isDaemon = true } }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val resume = timer.schedule({ continuation.resume(Unit) }, timeMillis, TimeUnit.MILLISECONDS)
        continuation.invokeOnCancellation { resume.cancel(false) }
    }

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // as the test's own interceptor does: state written by the resumed code reaches the composition
        Handler(Looper.getMainLooper()).post { block.run(); Snapshot.sendApplyNotifications() }
    }
}

/**
 * Forgets the app's singletons that keep the previous test's context (its database, preferences and the token the
 * API client sends), as a new process would (the view-model factory, too), and the sign-in and PIN preferences that Robolectric keeps in memory
 * from the previous test, as a new install would.
 */
fun freshAppSingletons() {
    val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    listOf("simed_auth", "simed_pin_lock", ru.jalnezo.simedpatientcommon.core.entities.TokenModel.SharedPreferencesName)
        .forEach { app.getSharedPreferences(it, android.content.Context.MODE_PRIVATE).edit().clear().commit() }
    listOf(
        ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager::class.java to "instance",
        ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager::class.java to "instance",
        ru.jalnezo.simedpatientcommon.pinlock.PinLockManager::class.java to "instance",
        ru.jalnezo.simedpatientcommon.core.api.ApiClient::class.java to "_client",
        ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository::class.java to "instance",
        // the activity's AndroidViewModels get the application of this factory, made once per process
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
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
