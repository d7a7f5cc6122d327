/*
 * Drives the clinic authorization step in Compose. The stored authentication rows decide what is
 * shown: a request is sent only when there is neither a row nor a card, and a per-patient
 * broadcast from AuthorizationCheckerService triggers a re-read of the rows. waitingAuthScreen
 * wraps ClinicAuthorizationWaiting for the registration graph and adds the retry buttons; the
 * bottom sheet reuses the same composable with its own button. readWaitingState is the single
 * place that turns rows into a state and message, and sendAuthorizationRequest writes the row
 * before starting the checker, so every later read finds it.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationBroadcastReceiver
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationDBInteractor
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationHttpInteractor
import ru.jalnezo.simedpatientcommon.authorization.v2.ClinicAuthorizer
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/**
 * Shown for every way sending can fail; the exception callback appends the exception text after
 * it.
 */
private const val AUTHORIZATION_REQUEST_ERROR = "Не удалось отправить запрос на авторизацию. Зайдите в приложение позднее"

/** State of the clinic authorization of one patient, read from the stored requests. */
private enum class WaitingState { NotSent, Waiting, Success, Failed }

/**
 * Only the last row returned for the clinic and patient counts, and success is tested before
 * finished. Example: rows returned as (finished, not successful) then (not finished) give Waiting
 * with the second row's message; a row that is finished and successful gives Success.
 */
private fun readWaitingState(db: DBHelper, clinicId: Int, patientId: Int): Pair<WaitingState, String> {
    val rows = db.ReadAuthenticationInformationAt(clinicId, patientId)
    val row = rows.lastOrNull()
    if (row != null) {
        val message = row.message ?: ""
        return when {
            row.isSuccess -> WaitingState.Success to message
            row.isFinished -> WaitingState.Failed to message
            else -> WaitingState.Waiting to message
        }
    }
    // No request is stored, but the patient already has a card in the clinic.
    val card = db.ReadClinic_Patients(clinicId).firstOrNull { it.PatientId == patientId && !it.Barcode.isNullOrEmpty() }
    return (if (card != null) WaitingState.Success else WaitingState.NotSent) to ""
}

/**
 * Sends the registration request of the patient to the clinic (api.md §1.13), stores it and starts
 * AuthorizationCheckerService for its ActionGUID.
 */
private fun sendAuthorizationRequest(context: Context, clinicId: Int, patientId: Int, phone: String, onError: (String) -> Unit) {
    val db = ApplicationDataManager.getInstance(context).database
    // A missing patient ends in the error callback before any network call, since the request
    // carries this object.
    val patient = db.ReadPatient(patientId)
    if (patient == null) {
        onError(AUTHORIZATION_REQUEST_ERROR)
        return
    }
    // The phone argument fills only an empty stored phone, and it is also the phone stored with
    // the request row below.
    if (patient.Phone.isNullOrEmpty()) patient.Phone = phone
    val model = RegistrationRequestModel()
    model.ClinicId = clinicId
    model.BranchId = DataPathDefault.branchIdLoadFromXml(context)
    model.Patient = patient
    ClinicAuthorizer(context).startUserAuthorization(model, object : OnSimpleProcessingChangesListener<RegistrationResponseModel>() {
        // The thread this is called on is left to ClinicAuthorizer; ClinicAuthorizationWaiting
        // posts the error to the main looper itself before touching Compose state.
        override fun onPostExecute(result: RegistrationResponseModel?) {
            // A null result and a result without ActionGUID are both failures, because without the
            // GUID the checker has nothing to poll.
            if (result?.ActionGUID == null) {
                onError(AUTHORIZATION_REQUEST_ERROR)
                return
            }
            // The row keyed by ActionGUID is written before the checker starts, so the service
            // finds it by clinic and patient.
            AuthorizationDBInteractor.addNewAuthenticationInformation(
                context, "AuthorizationCheckerService", result.ActionGUID, patientId, clinicId, model.Patient.Phone
            )
            // These extras include ACTION_GUID, so the service's onStartCommand starts a poller
            // for this one request instead of rescanning the database.
            val params = AuthorizationHttpInteractor.getServiceCheckerInitializationData(context, model, result)
            ServiceHelper.StartService(context, AuthorizationCheckerService::class.java, params)
        }

        override fun onCancelled() {
            onError(AUTHORIZATION_REQUEST_ERROR)
        }

        override fun onError(e: Exception?) {
            // A null exception adds nothing after the separator, leaving the fixed text and an
            // empty line.
            onError(AUTHORIZATION_REQUEST_ERROR + ". \n" + (e?.localizedMessage ?: ""))
        }
    })
}

/**
 * The "waiting_auth" step of RegistrationSequence (the Compose form of
 * ClinicWaitingAuthenticationFragment): goes on to "welcome" when the patient is identified, and
 * after a refusal offers to fill in the profile again or to sign in with another phone.
 */
@Composable
fun waitingAuthScreen(clinicId: Int, patientId: Int, controller: NavHostController, phone: String) {
    val context = LocalContext.current
    ClinicAuthorizationWaiting(
        clinicId = clinicId,
        patientId = patientId,
        phone = phone,
        onAuthorized = {
            controller.navigate("welcome") {
                // Removing waiting_auth inclusively leaves welcome with no Back path into the
                // waiting step.
                popUpTo("waiting_auth") { inclusive = true }
            }
        }
    ) {
        val db = ApplicationDataManager.getInstance(context).database
        // The same two choices as ClinicWaitingAuthenticationFragment: remove the profile and
        // fill it in again, or remove the phone and the profile and start over.
        PrimaryButton(
            text = "Удалить профиль",
            modifier = Modifier.fillMaxWidth()
        ) {
            // Stopping the checker before the deletions lets its destroy flag end polling, so no
            // thread saves a result for the rows removed just below.
            ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
            val userManager = ApplicationDataManager.getInstance(context).userManager
            // The account, the patient's data and the patient's request rows all go, so nothing of
            // the refused request remains when personal_data creates the profile again.
            userManager.removeAccount()
            db.DeletePatientData(patientId)
            db.DeleteAuthenticationInformation(clinicId, patientId)
            controller.navigate("personal_data") {
                popUpTo("waiting_auth") { inclusive = true }
            }
        }
        PrimaryButton(
            text = "Удалить телефон и профиль",
            modifier = Modifier.fillMaxWidth()
        ) {
            ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
            // Unlike the first button, this clears data through ApplicationDataManager.remove and
            // restarts at the phone step.
            ApplicationDataManager.getInstance(context).remove(context)
            controller.navigate("phone") {
                popUpTo("waiting_auth") { inclusive = true }
            }
        }
    }
}

/**
 * Waiting for the clinic to identify the patient: sends the clinic authorization request once,
 * shows the clinic's messages while AuthorizationCheckerService waits for the answer, calls
 * onAuthorized when the patient has a card in the clinic, and after a refusal shows failedActions.
 */
@Composable
fun ClinicAuthorizationWaiting(
    clinicId: Int,
    patientId: Int,
    phone: String,
    onAuthorized: () -> Unit,
    failedActions: @Composable ColumnScope.() -> Unit
) {
    val context = LocalContext.current
    // remember keeps one database handle across recompositions; refresh and the effect below both
    // read through it.
    val db = remember { ApplicationDataManager.getInstance(context).database }
    // collectAsState recomposes when the repository's default clinic changes, so the clinic name
    // and phones appear once it is available.
    val clinic by ClinicRepository.getInstance(context).defaultClinic.collectAsState()

    // Starts as Waiting, so the spinner shows until the effect has read the stored rows.
    var state by remember { mutableStateOf(WaitingState.Waiting) }
    var message by remember { mutableStateOf("") }

    // refresh maps NotSent to Waiting because a request is under way once this screen runs, keeps
    // the previous message when the rows hold none, and calls onAuthorized on every Success it
    // reads.
    val refresh = {
        val (newState, newMessage) = readWaitingState(db, clinicId, patientId)
        state = if (newState == WaitingState.NotSent) WaitingState.Waiting else newState
        if (newMessage.isNotEmpty()) message = newMessage
        if (newState == WaitingState.Success) onAuthorized()
    }

    // Registered for this patient only: the service appends the patient id to the action.
    DisposableEffect(patientId) {
        val receiver = AuthorizationBroadcastReceiver()
        // A broadcast message is shown at once, then the rows are re-read; the service saves the
        // row before it broadcasts, so the state follows the database rather than the FINISH
        // extra.
        receiver.setListener(AuthorizationBroadcastReceiver.OnReceive { data: Bundle ->
            data.getString("MESSAGE")?.let { if (it.isNotEmpty()) message = it }
            refresh()
        })
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this application, and sendResult sets
        // this package on its intents.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(AuthorizationCheckerService.AUTHORIZATION_RESULT_ACTION + patientId),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // The first read comes after registering the receiver, so a result that arrives in between
        // is caught either by this read or by the receiver.
        val (initial, initialMessage) = readWaitingState(db, clinicId, patientId)
        // Unlike refresh, the initial read overwrites the message even when the stored one is
        // empty.
        message = initialMessage
        when (initial) {
            WaitingState.Success -> onAuthorized()
            WaitingState.Failed -> state = WaitingState.Failed
            WaitingState.Waiting -> {
                state = WaitingState.Waiting
                // Restarts the checking of stored unfinished requests if it has stopped.
                if (!ServiceHelper.ServiceIsStarted(context, AuthorizationCheckerService::class.java))
                    // Null extras make the service poll every unfinished request stored in the
                    // database.
                    ServiceHelper.StartService(context, AuthorizationCheckerService::class.java, null)
            }
            WaitingState.NotSent -> {
                state = WaitingState.Waiting
                // Runs only when there is no row and no card; the error is posted to the main
                // looper so Compose state is written on the main thread whatever thread the
                // callback comes on.
                sendAuthorizationRequest(context, clinicId, patientId, phone) { error ->
                    Handler(Looper.getMainLooper()).post {
                        message = error
                        state = WaitingState.Failed
                    }
                }
            }
        }

        // Runs when patientId changes or the composable leaves, so later broadcasts cannot touch
        // the state of a discarded composition; the checker service keeps running.
        onDispose {
            receiver.removeListener()
            context.unregisterReceiver(receiver)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 20.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        AppLogo()
        // trim drops the trailing space while the clinic name is still null.
        PrimaryText(
            text = "Выполняется авторизация в клинике ${clinic?.name ?: ""}".trim(),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        // Success shows no spinner and no extra text, since onAuthorized lets the host leave the
        // screen.
        if (state == WaitingState.Waiting) {
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = colorResource(R.color.colorPrimary)
            )
            SecondaryText(
                text = "Клиника проверяет Ваши данные. Это может занять некоторое время.",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
        // The clinic's latest message is shown in every state, including after a refusal.
        if (message.isNotEmpty()) {
            PrimaryText(text = message, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
        if (state == WaitingState.Failed) {
            PrimaryText(
                text = "Процесс авторизации завершен.",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            // The clinic phone is offered only after a refusal, and only when it is not blank.
            clinic?.phones?.let {
                if (it.isNotBlank())
                    SecondaryText(
                        text = "Телефон клиники: $it",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
            }
            // Host-specific actions appear only in the Failed state.
            failedActions()
        }
    }
}
