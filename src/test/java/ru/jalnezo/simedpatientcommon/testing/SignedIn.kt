/*
 * Puts a test into the signed-in state in one prepare call. It first clears what earlier tests
 * left in the process, then creates the account and the clinic card on the in-process server
 * through plain HTTP posts. It then writes the device side (the Android account, the patient row
 * with its card, the PIN, and the main-user mark if asked) and blocks until the clinic data and
 * settings it asked for can be read. The server and database helpers also work alone, for family
 * members, tickets or passports a test adds later. The test WorkManager is set up right after the
 * reset, before anything asks for one, and networkUp later releases the downloads held back for
 * the network.
 */
package ru.jalnezo.simedpatientcommon.testing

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
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * The signed-in state as registration leaves it, made the short way: the account (SMS code → password → token) and
 * the patient's clinic card are made on the server stand-in by the test's own calls, as the app's registration calls
 * them; on the device the Android account with its token, the main patient with his barcode stored as his card (the
 * way AuthorizationCheckerService stores it), a PIN, and what the start page loads before it opens the main activity
 * (the clinic and its settings).
 */
object SignedIn {
    const val PHONE = "9001234567"
    const val PIN = "1234"
    private val gson = Gson()

    /**
     * Bundles what later steps need: the saved user, the card's barcode and the server
     * credentials. patientId reads the id of the user that store returned.
     */
    class Patient(val user: UserDataModel, val barcode: String, val phone: String, val token: String, val password: String) {
        val patientId: Int get() = user.PatientId
    }

    /**
     * Signs the patient in. [main]: stored as the main user; [unlocked]: the app was just active (no PIN asked);
     * [clinic], [settings]: the clinic's data and settings loaded as the start page loads them; [workManager]: the
     * test's WorkManager runs work at once.
     */
    fun prepare(
        server: ClinicServer, phone: String = PHONE, surname: String = "Петров", name: String = "Иван",
        patronymic: String = "Петрович", birthdate: String = "1985-04-12", gender: String = "М",
        role: Int? = 15, // Other, as the registration form stores it
        branchId: Int = 0, pin: String = PIN, main: Boolean = true, unlocked: Boolean = false,
        clinic: Boolean = true, settings: Boolean = true, workManager: Boolean = false,
    ): Patient {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The reset comes first, so every singleton touched below is rebuilt with this test's
        // context.
        resetProcess()
        if (workManager) testWorkManager(context)
        // Work left running by the previous test may make them again with its own context (its token, its
        // database): made at once with this test's application, they keep it.
        ApiClient.getService(context)
        ApplicationDataManager.getInstance(context).apply { database; userManager; clinicManager }

        // The password comes from the server's SMS confirmation. The token request sends it with
        // the phone and a fixed username suffix as a form-encoded password grant.
        val password = account(server, phone)
        val token = post(server, "token", "grant_type=password&username=$phone@garmoniya&password=$password")["access_token"].asString
        // The Android account holds phone, password and token, which the app's API client uses for
        // its requests.
        AccountUtils.getInstance(context).createAccount(phone, password, token)

        val barcode = clinicCard(server, phone, surname, name, birthdate, gender, patronymic, branchId, token)
        val user = store(context, UserDataModel(0, phone, name, surname, patronymic, birthdate, gender, true, true, role), barcode)
        if (main) UserDataManager.getInstance(context).setMainUser(user)
        UserDataManager.getInstance(context).LoadFromDB()
        PinLockManager.getInstance(context).apply { setPin(pin); if (unlocked) updateLastActive() }

        if (clinic) ClinicRepository.getInstance(context).fetch()
        if (settings) SettingsManagerV2.loadSettingsAndSaveInDb(context)
        // The fetches may complete in the background, so this polls every 50 ms for up to 20 s.
        // Since && binds tighter than ||, it waits for the default clinic to have branches when
        // clinic is set. When settings is set, it also waits for UseTaxationRequests to be true
        // and DenyCancelReceptionRecordHourCount to be non-zero. A server that sends false or 0
        // for either makes it fail with "clinic data not loaded".
        val until = System.currentTimeMillis() + 20_000
        while (clinic && ClinicRepository.getInstance(context).defaultClinic.value?.branches.isNullOrEmpty() ||
            settings && (!SettingsManagerV2.getBooleanOption(context, 1, SettingType.UseTaxationRequests, false) ||
                SettingsManagerV2.getIntOption(context, SettingType.DenyCancelReceptionRecordHourCount) == 0)) {
            check(System.currentTimeMillis() < until) { "clinic data not loaded" }
            Thread.sleep(50)
        }
        return Patient(user, barcode, phone, token, password)
    }

    /**
     * What a new process and a new install would start with: the app's singletons keep the context (and so the
     * database, the preferences and the token the API client sends) of the test that made them, the activities'
     * default view-model factory keeps the first test's application (every AndroidViewModel would read its database
     * and preferences), and Robolectric keeps the sign-in and PIN preferences of the previous test in memory.
     */
    fun resetProcess() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit, not apply, so the cleared preferences are on disk before anything reads them.
        listOf("simed_auth", "simed_pin_lock", TokenModel.SharedPreferencesName)
            .forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        // the previous test's polling loop
        (staticField("core.businessLogic.ApplicationDataManager", "instance")?.let { adm ->
            adm.javaClass.getDeclaredField("mActionsModel").apply { isAccessible = true }.get(adm)
        } as? ru.jalnezo.simedpatientcommon.core.models.ActionsViewModel)?.stop()
        // The polling loop is stopped first, because its owner is reached only through the
        // ApplicationDataManager instance field cleared here. Each static field is set to null so
        // that the next getInstance builds a new object with the current context. The class names
        // are relative to the app's package, and a renamed field fails here with
        // NoSuchFieldException.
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
        ).forEach { (cls, field) -> field(Class.forName("ru.jalnezo.simedpatientcommon.$cls"), field).set(null, null) }
        // The factory caches a process-wide instance; clearing it makes the next default factory
        // take the current application.
        field(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
    }

    /**
     * getDeclaredField looks only at this exact class, not its superclasses, and isAccessible
     * allows private fields to be read and set.
     */
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Reads a static field, hence the null receiver; it gives null when that singleton was never
     * made.
     */
    private fun staticField(cls: String, name: String): Any? =
        field(Class.forName("ru.jalnezo.simedpatientcommon.$cls"), name).get(null)

    /** A POST of the test's own to the server stand-in: a String body is a form, anything else goes as JSON. */
    fun post(server: ClinicServer, path: String, body: Any, bearer: String? = null): JsonObject {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // A String body goes out as written, so the caller must form-encode it; any other body is
        // serialized by Gson, so a Map becomes a JSON object.
        val form = body is String
        c.setRequestProperty("Content-Type", if (form) "application/x-www-form-urlencoded" else "application/json; charset=utf-8")
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer $bearer")
        c.outputStream.use { it.write((if (form) body as String else gson.toJson(body)).toByteArray()) }
        // Responses of 400 and above are read from the error stream, since HttpURLConnection's
        // input stream throws for them.
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        // Only 200 passes; any other code, 201 or 204 included, throws with the path, code and
        // body in the message.
        check(c.responseCode == 200) { "$path: ${c.responseCode} $text" }
        return gson.fromJson(text, JsonObject::class.java)
    }

    /**
     * Lowercase hex with two digits per byte; a negative byte formats unsigned with %x, so −1
     * gives "ff".
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** An account on the server for phone (the SMS code confirmed), as made on this or another device; its password. */
    fun account(server: ClinicServer, phone: String): String {
        // The confirmation token is the MD5 of the phone followed by a fixed text. The SMS code
        // the server recorded for this phone then confirms it, and password_test in the reply is
        // the password.
        post(server, "api/Mobile/PhoneConfirmationSec", mapOf("medorgId" to 1, "phone" to phone,
            "token" to md5(phone + "garmoniya-phone-confirmation")))
        return post(server, "api/Mobile/CodeConfirmation", mapOf("medorgId" to 1, "phone" to phone,
            "code" to server.lastSmsCode(phone)))["password_test"].asString
    }

    /** A patient of the clinic for phone, confirmed on the server; not stored in the app. Its barcode. */
    fun clinicCard(server: ClinicServer, phone: String, surname: String, name: String, birthdate: String, gender: String = "М",
                   patronymic: String = "Петрович", branchId: Int = 0, token: String? = null): String {
        // Registration answers with an ActionGUID, and CheckAuthorization is then asked with it
        // until isFinished is true, which gives the barcode. The loop has no pause and no limit.
        val guid = post(server, "api/auth/Registration", mapOf("ClinicId" to 1, "BranchId" to branchId,
            "Patient" to mapOf("Phone" to phone, "Surname" to surname, "Name" to name, "Patronymic" to patronymic,
                "Birthdate" to birthdate, "Gender" to gender)), token)["ActionGUID"].asString
        while (true) {
            val check = post(server, "api/auth/CheckAuthorization", mapOf("GUID" to guid), token)
            if (check["isFinished"].asBoolean) return check["barcode"].asString
        }
    }

    /** Stores a patient (a family member, too) in the app's database with his card in the clinic. */
    fun store(context: Context, model: UserDataModel, barcode: String?): UserDataModel {
        // The card uses the PatientId of the user AddPatient returned, not of the model passed in.
        val user = DBHelper(context).AddPatient(model)
        // With a null barcode the patient is stored without a card and left as AddPatient saved
        // it.
        if (barcode != null) {
            val card = Clinic_PatientDataModel()
            card.ClinicId = DataPathDefault.clinicIdLoadFromXml(context)
            card.PatientId = user.PatientId
            card.Barcode = barcode
            user.setClinics(listOf(card))
            // Marked authorized and saved again through EditPatient, so the card list and the flag
            // both reach the database.
            user.IsAuthorized = true
            DBHelper(context).EditPatient(user)
        }
        return user
    }

    /** The patient's passport as the app keeps it once the clinic has accepted it (sent before). */
    fun storeAcceptedPassport(context: Context, patientId: Int) {
        val db = DBHelper(context)
        db.setIdentityDocument(patientId, ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument(
            21, "Паспорт РФ", "4510", "123456", "2005-05-15", "ОВД Калуги", "400-001"), "")
        db.setUserIdentityDocumentStatus(patientId, ru.jalnezo.simedpatientcommon.core.constants.ActionStatus.Success, null)
    }

    /** Opens a support ticket as the app does (POST api/feedback/CreateProblem); its id. */
    fun createTicket(server: ClinicServer, patient: Patient, categoryId: Int, topic: String): Long =
        post(server, "api/feedback/CreateProblem", mapOf("medorgId" to 1, "barcode" to patient.barcode, "phone" to patient.phone,
            "categoryId" to categoryId, "topic" to topic))["problemId"].asLong

    /** WorkManager of the test (downloads run at once); the network is there once [networkUp] is called. */
    fun testWorkManager(context: Context) = androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(
        context, androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build())

    /** The system's part: the network is there for the downloads WorkManager holds back until it is. */
    fun networkUp(context: Context): Boolean {
        val wm = androidx.work.WorkManager.getInstance(context)
        // Only enqueued work tagged with the downloader worker's class name is released, and with
        // the synchronous executor it runs inside setAllConstraintsMet. getTestDriver is non-null
        // only after testWorkManager, so without it this throws.
        wm.getWorkInfosByTag(ru.jalnezo.simedpatientcommon.core.helpers.DataDownloaderWorker::class.java.name).get()
            .filter { it.state == androidx.work.WorkInfo.State.ENQUEUED }
            .forEach { androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        return true
    }
}
