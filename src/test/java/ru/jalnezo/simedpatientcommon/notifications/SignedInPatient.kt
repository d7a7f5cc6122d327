package ru.jalnezo.simedpatientcommon.notifications

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import ru.jalnezo.clinicserver.ClinicServer
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * A patient signed in the way the registration sequence leaves one: an account with its password and token on the
 * server stand-in, a card (barcode) the clinic confirmed, and on the device the Android account, the main user in the
 * database with that card, and a PIN. The server part goes through the stand-in's own endpoints.
 */
class SignedInPatient(val server: ClinicServer, val phone: String = "79001234567") {
    lateinit var barcode: String
        private set
    var patientId = 0
        private set

    private val gson = Gson()

    private fun post(path: String, body: Any, form: Boolean = false): JsonObject {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json; charset=utf-8")
        c.outputStream.use { it.write((if (form) body as String else gson.toJson(body)).toByteArray()) }
        check(c.responseCode == 200) { "$path: ${c.responseCode}" }
        return c.inputStream.use { gson.fromJson(it.reader(), JsonObject::class.java) }
    }

    fun signIn(): SignedInPatient {
        val context = ApplicationProvider.getApplicationContext<Context>()
        resetSingletons()
        val md5 = MessageDigest.getInstance("MD5").digest((phone + "garmoniya-phone-confirmation").toByteArray())
            .joinToString("") { "%02x".format(it) }
        post("api/Mobile/PhoneConfirmationSec", mapOf("medorgId" to 1, "phone" to phone, "token" to md5))
        val password = post("api/Mobile/CodeConfirmation", mapOf("medorgId" to 1, "phone" to phone, "code" to server.lastSmsCode(phone)))
            .get("password_test").asString
        val token = post("token", "grant_type=password&username=$phone@garmoniya&password=$password", form = true)
            .get("access_token").asString

        val users = UserDataManager.getInstance(context)
        val user = users.AddToDB(UserDataModel().apply {
            Phone = phone; Surname = "Иванова"; Name = "Анна"; Patronymic = "Сергеевна"; Birthdate = "1990-04-12"; Gender = "Ж"
        })!!
        patientId = user.PatientId
        val patient = mapOf("PatientId" to patientId, "Phone" to phone, "Surname" to user.Surname, "Name" to user.Name,
            "Patronymic" to user.Patronymic, "Birthdate" to user.Birthdate, "Gender" to user.Gender)
        val guid = post("api/auth/Registration", mapOf("ClinicId" to 1, "BranchId" to 0, "Patient" to patient)).get("ActionGUID").asString
        var answer = post("api/auth/CheckAuthorization", mapOf("GUID" to guid))
        if (!answer.get("isFinished").asBoolean) answer = post("api/auth/CheckAuthorization", mapOf("GUID" to guid))
        barcode = answer.get("barcode").asString

        users.setMainUser(user)
        user.setClinics(listOf(Clinic_PatientDataModel().apply { ClinicId = 1; PatientId = patientId; Barcode = barcode }))
        user.IsAuthorized = true
        ApplicationDataManager.getInstance(context).database.EditPatient(user)
        users.LoadFromDB()
        AccountUtils.getInstance(context).createAccount(phone, password, token)
        PinLockManager.getInstance(context).setPin("1234")
        return this
    }

    /** Opens a support ticket as the app does (POST api/feedback/CreateProblem); its id. */
    fun createTicket(categoryId: Int, topic: String): Long =
        post("api/feedback/CreateProblem", mapOf("medorgId" to 1, "barcode" to barcode, "phone" to phone,
            "categoryId" to categoryId, "topic" to topic)).get("problemId").asLong

    companion object {
        /** The process-wide managers keep the context (and database) of an earlier test: start them afresh. */
        fun resetSingletons() {
            for (c in listOf(ApplicationDataManager::class.java, UserDataManager::class.java, ClinicDataManager::class.java,
                PinLockManager::class.java, AccountUtils::class.java)) {
                val f = c.getDeclaredField("instance")
                f.isAccessible = true
                f.set(null, null)
            }
            ClinicRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            ApiClient::class.java.getDeclaredField("_client").apply { isAccessible = true }.set(ApiClient, null)
            // AndroidViewModelFactory keeps the Application of the first test: the view models would read its preferences.
            ViewModelProvider.AndroidViewModelFactory::class.java.declaredFields.filter { it.name.contains("instance", true) }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
    }
}
