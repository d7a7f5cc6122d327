package ru.jalnezo.simedpatientcommon.mainScreen

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import ru.jalnezo.clinicserver.ClinicServer
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * The state the registration sequence leaves before it opens the main activity: an account at the
 * server stand-in (phone code → password → token), the patient confirmed by the clinic (barcode),
 * the Android account with its token, the main user with the clinic card in the DB, a PIN, the
 * clinic's data loaded by the start page.
 */
object SignedIn {
    const val PHONE = "79001234567"
    const val SURNAME = "Иванов"
    const val NAME = "Иван"

    fun prepare(server: ClinicServer, phone: String = PHONE): String {
        val app = ApplicationProvider.getApplicationContext<Application>()
        resetSingletons()

        post(server, "api/Mobile/PhoneConfirmationSec", mapOf("medorgId" to 1, "phone" to phone,
            "token" to md5(phone + "garmoniya-phone-confirmation")))
        val password = post(server, "api/Mobile/CodeConfirmation",
            mapOf("medorgId" to 1, "phone" to phone, "code" to server.lastSmsCode(phone)))["password_test"].asString
        val token = form(server, "grant_type=password&username=$phone@garmoniya&password=$password")["access_token"].asString
        val guid = post(server, "api/auth/Registration", mapOf("ClinicId" to 1, "BranchId" to 1,
            "Patient" to mapOf("Phone" to phone, "Surname" to SURNAME, "Name" to NAME, "Patronymic" to "Петрович",
                "Birthdate" to "1990-05-17", "Gender" to "муж")), token)["ActionGUID"].asString
        var barcode: String? = null
        while (barcode == null) {
            val r = post(server, "api/auth/CheckAuthorization", mapOf("GUID" to guid), token)
            if (r["isFinished"].asBoolean) barcode = r["barcode"].asString
        }

        AccountUtils.getInstance(app).createAccount(phone, password, token)
        val user = UserDataModel(0, phone, NAME, SURNAME, "Петрович", "1990-05-17", "муж", true, true, null).apply {
            Clinics = listOf(Clinic_PatientDataModel(0, 1, 0, barcode))
            IsAuthorized = true
        }
        DBHelper(app).AddPatient(user)
        PinLockManager.getInstance(app).apply { setPin("1234"); updateLastActive() }
        ClinicRepository.getInstance(app).apply {
            fetch()
            val end = System.currentTimeMillis() + 20_000
            while (defaultClinic.value?.branches.isNullOrEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        }
        return barcode
    }

    /** Singletons keep the previous test's application context (and its files and preferences). */
    private fun resetSingletons() {
        listOf(
            "ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager",
            "ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager",
            "ru.jalnezo.simedpatientcommon.core.businessLogic.WorkersHTTPManager",
            "ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager",
            "ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository",
            "ru.jalnezo.simedpatientcommon.core.actions.ActionsService",
            "ru.jalnezo.simedpatientcommon.pinlock.PinLockManager",
            "ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils",
        ).forEach { name ->
            val f = Class.forName(name).getDeclaredField("instance")
            f.isAccessible = true
            f.set(null, null)
        }
        Class.forName("ru.jalnezo.simedpatientcommon.core.api.ApiClient").getDeclaredField("_client").apply {
            isAccessible = true
            set(null, null)
        }
        // AndroidX keeps the first application in its view model factory: later tests' view models
        // (and the DBHelpers they open) would get the previous test's application and database.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
    }

    private fun md5(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun post(server: ClinicServer, path: String, body: Any, bearer: String? = null): JsonObject =
        send(server, path, Gson().toJson(body), "application/json", bearer)

    private fun form(server: ClinicServer, body: String): JsonObject =
        send(server, "token", body, "application/x-www-form-urlencoded", null)

    private fun send(server: ClinicServer, path: String, body: String, type: String, bearer: String?): JsonObject {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "$type; charset=utf-8")
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer $bearer")
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c.responseCode == 200) { "$path: ${c.responseCode}" }
        return c.inputStream.reader().use { Gson().fromJson(it, JsonObject::class.java) }
    }
}
