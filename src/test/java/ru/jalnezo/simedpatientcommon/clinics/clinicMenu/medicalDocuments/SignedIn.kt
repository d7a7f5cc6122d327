package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import ru.jalnezo.clinicserver.ClinicServer
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * The signed-in state the registration leaves, prepared the way the program stores it: the server
 * gets the account and confirms the patient's card (the test's own calls), the app gets the account
 * with its token, the main user with the clinic barcode, and the PIN. WorkManager runs its work at
 * once (work-testing).
 */
object SignedIn {
    const val PHONE = "79001234567"
    const val MEDORG = 1

    class Patient(val user: UserDataModel, val barcode: String, val token: String)

    fun prepare(server: ClinicServer): Patient {
        val app = ApplicationProvider.getApplicationContext<Application>()
        resetSingletons()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val base = server.baseUrl()
        val md5 = MessageDigest.getInstance("MD5").digest((PHONE + "garmoniya-phone-confirmation").toByteArray())
            .joinToString("") { "%02x".format(it) }
        post(base, "api/Mobile/PhoneConfirmationSec", """{"medorgId":1,"phone":"$PHONE","token":"$md5"}""")
        val password = post(base, "api/Mobile/CodeConfirmation",
            """{"medorgId":1,"phone":"$PHONE","code":"${server.lastSmsCode(PHONE)}"}""")["password_test"].asString
        val token = post(base, "token", "grant_type=password&username=$PHONE@garmoniya&password=$password", form = true)
            .get("access_token").asString
        val guid = post(base, "api/auth/Registration",
            """{"ClinicId":1,"BranchId":0,"Patient":{"PatientId":1,"Phone":"$PHONE","Surname":"Петров","Name":"Иван","Patronymic":"Сергеевич","Birthdate":"1990-05-17","Gender":"М"}}""")
            .get("ActionGUID").asString
        post(base, "api/auth/CheckAuthorization", """{"GUID":"$guid"}""")
        val barcode = post(base, "api/auth/CheckAuthorization", """{"GUID":"$guid"}""")["barcode"].asString

        AccountUtils.getInstance(app).createAccount(PHONE, password, token)
        val user = UserDataModel(0, PHONE, "Иван", "Петров", "Сергеевич", "1990-05-17", "М", true, true, 0)
        user.Clinics = mutableListOf(Clinic_PatientDataModel(0, MEDORG, 0, barcode))
        user.IsAuthorized = true
        DBHelper(app).AddPatient(user)
        user.Clinics.forEach { it.PatientId = user.PatientId }
        DBHelper(app).EditPatient(user)
        UserDataManager.getInstance(app).LoadFromDB()
        PinLockManager.getInstance(app).setPin("1234")
        return Patient(user, barcode, token)
    }

    /** Singletons keep the previous test's context and state: stop the old polling loop and forget them. */
    private fun resetSingletons() {
        staticField(ApplicationDataManager::class.java, "instance")?.let { adm ->
            (field(adm, "mActionsModel") as? ru.jalnezo.simedpatientcommon.core.models.ActionsViewModel)?.stop()
        }
        listOf(
            ApplicationDataManager::class.java, UserDataManager::class.java, AccountUtils::class.java,
            ClinicDataManager::class.java, ActionsService::class.java, PinLockManager::class.java,
            ClinicRepository::class.java,
        ).forEach { clearStatic(it, "instance") }
    }

    private fun staticField(c: Class<*>, name: String): Any? =
        c.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun field(o: Any, name: String): Any? =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    private fun clearStatic(c: Class<*>, name: String) {
        c.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    /** A POST of the test's own to the server stand-in. */
    fun post(base: String, path: String, body: String, form: Boolean = false): JsonObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json; charset=utf-8")
        c.outputStream.use { it.write(body.toByteArray()) }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        check(c.responseCode < 400) { "$path: ${c.responseCode} $text" }
        return Gson().fromJson(text, JsonObject::class.java)
    }
}
