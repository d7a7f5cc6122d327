/*
 * Keeps the form state for ordering a tax certificate: payer, patient, their identity documents,
 * the payer INN, the year and the reply email, each exposed read-only over a private mutable flow.
 * The setters change this state and most of them recheck whether a matching request is already
 * stored. requestCertificate first checks the input and, where a document is missing or not
 * accepted, asks the UI for it through setIdForUser; otherwise it sends the request in a
 * coroutine, registers the returned action and stores a Sent certificate row. Between
 * registerReceivers and unregisterReceivers, an identity-document result broadcast reloads both
 * documents.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTaxationRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType
import ru.jalnezo.simedpatientcommon.core.entities.toTaxationPerson
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class TaxationRequestViewModel (application: Application)
    : BaseViewModel(application)
{
    private val actionsModel = ActionsService.getInstance()
    /**
     * Payer and patient both start as the current user, so a fresh form orders a certificate for
     * oneself.
     */
    private val _payer = MutableStateFlow(db.currentUser)
    private val _payerInn = MutableStateFlow("")
    /**
     * Initializers run in declaration order, so _payer is already set when its document is looked
     * up here.
     */
    private val _payerDoc = MutableStateFlow(getIdentityDoc(_payer.value))
    private val _patient = MutableStateFlow(db.currentUser)
    private val _patientDoc = MutableStateFlow(getIdentityDoc(_patient.value))
    private val _year = MutableStateFlow("")
    private val _email = MutableStateFlow("")

    val payer = _payer.asStateFlow()
    val payerInn = _payerInn.asStateFlow()
    val payerDoc = _payerDoc.asStateFlow()
    val patient = _patient.asStateFlow()
    val patientDoc = _patientDoc.asStateFlow()
    val year = _year.asStateFlow()
    val email = _email.asStateFlow()

    //handle user id for which identity document is not set
    private val _setIdForUser = MutableStateFlow(0)
    /**
     * Zero means no prompt; any other value is the PatientId whose document must be entered, set
     * by requestCertificate and cleared by hideSetIdDocDialog or reset.
     */
    val setIdForUser = _setIdForUser.asStateFlow()
    /**
     * True when the pending document prompt is for the payer, false when it is for the patient.
     */
    private val _setIdForPayer = MutableStateFlow(false)
    val setIdForPayer = _setIdForPayer.asStateFlow()
    /**
     * Cleared as soon as requestCertificate gets past its year check.
     */
    private val _continueRequest = MutableStateFlow(false)
    val isContinueRequest = _continueRequest.asStateFlow()
    /**
     * Recomputed by checkHasActiveRequest whenever the payer, patient or year changes.
     */
    private val _hasActiveRequest = MutableStateFlow(false)
    val hasActiveRequest = _hasActiveRequest.asStateFlow()

    /**
     * True from the moment both document checks pass until the send coroutine's finally block.
     */
    private val _isSending = MutableStateFlow(false)
    val isSending = _isSending.asStateFlow()
    /**
     * Null until an attempt ends; Error for a non-numeric year or a failed send, Success after the
     * row is stored.
     */
    private val _status = MutableStateFlow<ActionStatus?>(null)
    val status = _status.asStateFlow()

    /**
     * The payer document is reloaded only for a positive PatientId. Any exception, such as no
     * stored document, is swallowed, and one thrown by the payer lookup also skips the patient
     * reload.
     */
    private val identityDocResultReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                if (_payer.value?.let { it.PatientId > 0 } == true)
                    _payerDoc.value = db.getUserIdentityDocument(_payer.value!!.PatientId)!!.first
                _patientDoc.value = db.getUserIdentityDocument(_patient.value!!.PatientId)!!.first
            } catch (e: Exception) {
                //Nothing to do here
            }
        }
    }

    override fun registerReceivers() {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(
            getApplication<Application>(),
            identityDocResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun unregisterReceivers() {
        try {
            // Unregistering a receiver that is not registered throws, so the catch lets this run
            // twice or without a prior register.
            getApplication<Application>().unregisterReceiver(identityDocResultReceiver)
        } catch (e: Exception) {
        }
    }

    /**
     * The email follows the new payer. Only when exists is set is the document reloaded from the
     * database; otherwise the held document stays until setPayerDoc replaces it. A null user
     * leaves hasActiveRequest unchanged.
     */
    fun setPayer(user: UserDataModel?, exists: Boolean = false) {
        _payer.update { user }
        _email.update { user?.Email ?: "" }
        if (user != null) {
            if (exists)
                _payerDoc.value = db.getUserIdentityDocument(user.PatientId)?.first
            checkHasActiveRequest()
        }
    }
    fun setPayerDoc(doc: IdentityDocument?) = _payerDoc.update { doc }
    fun setPayerInn(value: String) = _payerInn.update { value }
    fun setPatient(user: UserDataModel?) {
        _patient.update { user }
        if (user != null) {
            // Unlike the payer, the patient document is always reloaded and becomes null when none
            // is stored.
            _patientDoc.value = db.getUserIdentityDocument(user.PatientId)?.first
            checkHasActiveRequest()
        }
    }
    fun setYear(value: String) {
        _year.update { value }
        checkHasActiveRequest()
    }
    /**
     * Input is capped, so a 200-character value keeps only its first 128 characters.
     */
    fun setEmail(value: String) = _email.update { value.take(128) }

    fun hideSetIdDocDialog() {
        _setIdForUser.value = 0
    }

    fun setContinueRequestCertificate(on: Boolean) {
        _continueRequest.value = on
    }

    /**
     * Payer and patient get the same user and document. A defaultYear of zero or less leaves the
     * year empty, so hasActiveRequest becomes false. The email, setIdForPayer and the continue
     * flag are left as they were.
     */
    fun reset(defaultYear: Int = 0) {
        val user = db.getCurrentUser()
        val doc = getIdentityDoc(user)
        _payer.update { user }
        _payerDoc.update { doc }
        _patient.update { user }
        _patientDoc.update { doc }
        _payerInn.update { "" }
        _year.update { if (defaultYear > 0) defaultYear.toString() else "" }
        _setIdForUser.value = 0
        _status.update { null }
        checkHasActiveRequest()
    }

    fun requestCertificate() {
        // A missing payer or patient returns with no status change.
        val payer = _payer.value ?: return
        val patient = _patient.value ?: return
        // The year must already hold digits, since this conversion runs before the try block below;
        // an empty or non-numeric value is reported as Error status.
        val year = _year.value.toIntOrNull() ?: run {
            _status.update { ActionStatus.Error }
            return
        }
        val email = _email.value
        _continueRequest.value = false

        // A payer with PatientId of zero or less has no stored document status and counts as
        // Success, so only the held document or the INN decide.
        val payerDocStatus = if (payer.PatientId > 0)
            db.getUserIdentityDocumentStatus(payer.PatientId)?.first
        else
            ActionStatus.Success
        val patientDocStatus = db.getUserIdentityDocumentStatus(patient.PatientId)?.first

        //Не верно укзан или не заполнен ID плательщика
        if (
            (_payerDoc.value == null || payerDocStatus != ActionStatus.Success)
            && _payerInn.value.isEmpty()
        ) {
            // A non-empty INN lets the payer pass even with no accepted document.
            _setIdForPayer.value = true
            _setIdForUser.value = payer.PatientId
            return
        }

        //Не верно укзан или не заполнен ID пациента
        if (_patientDoc.value == null || patientDocStatus != ActionStatus.Success) {
            // The patient is checked only after the payer passes and has no INN alternative.
            _setIdForPayer.value = false
            _setIdForUser.value = (_patient.value?.PatientId ?: 0)
            return
        }

        // Set before launch, so the UI shows sending at once.
        _isSending.value = true
        scope.launch {
            try {
                val start = System.currentTimeMillis()
                // The request goes under the main user (the login) of the clinic.
                val mainUserBarcode = getUserBarcode(db.mainUser.PatientId)
                val mainUserPhone = getMainUserPhone()
                //Get payer ID barcode if exists
                val payerBarcode = if (payer.PatientId > 0)
                    getUserBarcode(payer.PatientId)
                else
                    null

                //Get patient ID barcode
                val patientBarcode = getUserBarcode(patient.PatientId)

                // The same PatientId means a request for oneself with no relation; otherwise the
                // patient's Role maps to a FamilyRole text, which is null for an unknown role.
                val relation = if (payer.PatientId == patient.PatientId)
                    null
                else
                    FamilyRole.fromInt(patient.Role)?.text

                val payerData = payer.toTaxationPerson(
                    payerBarcode,
                    _payerDoc.value?.toRequest(),
                    _payerInn.value
                )

                val patientData = patient.toTaxationPerson(
                    patientBarcode,
                    _patientDoc.value?.toRequest()
                )

                // A blank email goes to the server as null.
                val request = GetTaxationRequest(
                    medorgId,
                    mainUserBarcode,
                    mainUserPhone,
                    payerData,
                    patientData,
                    year,
                    relation,
                    email.ifBlank { null }
                )
                //Request for new taxation certificate creation
                val response = service.getTaxation(request)

                //Register action in actions model
                actionsModel.registerAction(
                    response.actionGUID,
                    mainUserBarcode,
                    PatientActionType.get_taxation_request
                )

                //Save taxation certificate request to database
                db.addTaxation(
                    TaxCertificate(
                        actionGUID = response.actionGUID,
                        userId = patient.PatientId,
                        year = year,
                        orderedAt = TaxationOrderType.getByYear(year),
                        status = ActionStatus.Sent,
                        patientFullName = payer.FIO(),
                        patientBirthDate = payer.birthdateString,
                        lastUpdateDate = Date().time / 1000
                    )
                )
                // The request just stored is active: the form refuses a second one at once.
                checkHasActiveRequest()
                //Keep the sending state for at least 750 ms
                val end = System.currentTimeMillis() - start
                // A reply after 300 ms waits 450 ms more, while one after 900 ms does not wait;
                // Success is published only after that.
                if (end < 750L)
                    delay(750L - end)
                _status.update { ActionStatus.Success }
            } catch (e: Exception) {
                // A failure at any step, including the database insert after the server has
                // accepted, ends as Error.
                Log.e("Taxation", "Unable to create taxation request: ${e.message}")
                _status.update { ActionStatus.Error }
            } finally {
                // Runs on both paths, so the sending state always ends.
                _isSending.update { false }
            }
        }
    }

    /**
     * Null when there is no user or no stored document.
     */
    private fun getIdentityDoc(user: UserDataModel?) =
        user?.let { db.getUserIdentityDocument(user.PatientId)?.first }

    /**
     * Looks up the patient id, the numeric year and the payer's FIO and birth date, the same
     * values requestCertificate stores in the certificate row, so a request just saved counts as
     * active. Without a patient, payer or year the result is false.
     */
    private fun checkHasActiveRequest() {
        val patient = _patient.value
        val payer = _payer.value
        _hasActiveRequest.value =
            if (patient == null || payer == null || _year.value.isEmpty())
                false
            else
                db.hasActiveTaxationRequest(
                    patient.PatientId,
                    _year.value.toInt(),
                    payer.FIO(),
                    payer.birthdateString
                )
    }
}
