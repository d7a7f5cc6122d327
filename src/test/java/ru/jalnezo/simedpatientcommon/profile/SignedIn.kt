package ru.jalnezo.simedpatientcommon.profile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import ru.jalnezo.clinicserver.ClinicServer
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * The signed-in state as registration leaves it: an account on the server (SMS code → password →
 * token) and the Android account, the main patient confirmed by the clinic (his barcode stored as
 * his card, the way AuthorizationCheckerService stores it) and a PIN.
 */
object SignedIn {
    const val PIN = "1234"
    private val gson = Gson()

    class Patient(val user: UserDataModel, val barcode: String, val phone: String)

    fun post(server: ClinicServer, path: String, body: Any): JsonObject {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        val form = body is String
        c.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json; charset=utf-8")
        c.outputStream.use { it.write((if (form) body as String else gson.toJson(body)).toByteArray()) }
        check(c.responseCode == 200) { "$path: ${c.responseCode}" }
        return gson.fromJson(c.inputStream.reader().readText(), JsonObject::class.java)
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** An account on the server for phone (the SMS code confirmed); returns its password. */
    fun account(server: ClinicServer, phone: String): String {
        post(server, "api/Mobile/PhoneConfirmationSec", mapOf("medorgId" to 1, "phone" to phone,
            "token" to md5(phone + "garmoniya-phone-confirmation")))
        return post(server, "api/Mobile/CodeConfirmation", mapOf("medorgId" to 1, "phone" to phone,
            "code" to server.lastSmsCode(phone)))["password_test"].asString
    }

    /** A patient of the clinic for phone, confirmed on the server; not stored in the app. */
    fun clinicCard(server: ClinicServer, phone: String, surname: String, name: String, birthdate: String, gender: String = "М"): String {
        val reg = post(server, "api/auth/Registration", mapOf("ClinicId" to 1, "BranchId" to 0,
            "Patient" to mapOf("Phone" to phone, "Surname" to surname, "Name" to name, "Patronymic" to "Петрович",
                "Birthdate" to birthdate, "Gender" to gender)))
        val guid = reg["ActionGUID"].asString
        post(server, "api/auth/CheckAuthorization", mapOf("GUID" to guid))
        return post(server, "api/auth/CheckAuthorization", mapOf("GUID" to guid))["barcode"].asString
    }

    fun prepare(server: ClinicServer, phone: String = "9001234567", surname: String = "Петров", name: String = "Иван",
                birthdate: String = "1985-04-12"): Patient {
        val context = ApplicationProvider.getApplicationContext<Context>()
        resetProcessState()
        val password = account(server, phone)
        val token = post(server, "token", "grant_type=password&username=$phone@garmoniya&password=$password")["access_token"].asString
        AccountUtils.getInstance(context).createAccount(phone, password, token)

        val barcode = clinicCard(server, phone, surname, name, birthdate)
        val user = store(context, UserDataModel(0, phone, name, surname, "Петрович", birthdate, "М", true, true, 15), barcode) // role Other, as the registration form stores it
        UserDataManager.getInstance(context).setMainUser(user)
        UserDataManager.getInstance(context).LoadFromDB()
        PinLockManager.getInstance(context).setPin(PIN)
        // What the start page loads before it opens the main activity: the clinic and its settings
        ClinicRepository.getInstance(context).fetch()
        SettingsManagerV2.loadSettingsAndSaveInDb(context)
        val until = System.currentTimeMillis() + 20_000
        while (ClinicRepository.getInstance(context).defaultClinic.value == null ||
            !SettingsManagerV2.getBooleanOption(context, 1, SettingType.UseTaxationRequests, false)) {
            check(System.currentTimeMillis() < until) { "clinic data not loaded" }
            Thread.sleep(50)
        }
        return Patient(user, barcode, phone)
    }

    /**
     * The process-wide singletons keep the context (and so the preferences, the token and the
     * database) of the application they were first made with; each test has a new application.
     */
    private fun resetProcessState() {
        fun reset(owner: Class<*>, field: String) =
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        reset(ApplicationDataManager::class.java, "instance")
        reset(UserDataManager::class.java, "instance")
        reset(ClinicRepository::class.java, "instance")
        reset(PinLockManager::class.java, "instance")
        reset(ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager::class.java, "instance")
        reset(ru.jalnezo.simedpatientcommon.core.actions.ActionsService::class.java, "instance")
        reset(AccountUtils::class.java, "instance")
        ApiClient::class.java.getDeclaredField("_client").apply { isAccessible = true }.set(ApiClient, null)
        // The activities' default view-model factory keeps the first test's application, and so
        // every AndroidViewModel would read that test's database and preferences.
        reset(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
    }

    /** The patient's passport as the app keeps it once the clinic has accepted it (sent before). */
    fun storeAcceptedPassport(context: Context, patientId: Int) {
        val db = DBHelper(context)
        db.setIdentityDocument(patientId, ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument(
            21, "Паспорт РФ", "4510", "123456", "2005-05-15", "ОВД Калуги", "400-001"), "")
        db.setUserIdentityDocumentStatus(patientId, ru.jalnezo.simedpatientcommon.core.constants.ActionStatus.Success, null)
    }

    /** WorkManager of the test (downloads run at once); the network is there once [networkUp] is called. */
    fun testWorkManager(context: Context) = androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(
        context, androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build())

    /** The system's part: the network is there for the downloads WorkManager holds back until it is. */
    fun networkUp(context: Context): Boolean {
        val wm = androidx.work.WorkManager.getInstance(context)
        wm.getWorkInfosByTag(ru.jalnezo.simedpatientcommon.core.helpers.DataDownloaderWorker::class.java.name).get()
            .filter { it.state == androidx.work.WorkInfo.State.ENQUEUED }
            .forEach { androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        return true
    }

    /** Stores a patient in the app's database with his card in the clinic. */
    fun store(context: Context, model: UserDataModel, barcode: String?): UserDataModel {
        val user = DBHelper(context).AddPatient(model)
        if (barcode != null) {
            val card = Clinic_PatientDataModel()
            card.ClinicId = DataPathDefault.clinicIdLoadFromXml(context)
            card.PatientId = user.PatientId
            card.Barcode = barcode
            user.setClinics(listOf(card))
            user.IsAuthorized = true
            DBHelper(context).EditPatient(user)
        }
        return user
    }
}
