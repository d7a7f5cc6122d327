/*
 * Prepares a payment order for a clinic reception, either a booked record identified by a GUID or
 * an internet reception identified by an idr, and publishes the resulting document, payment and
 * error through StateFlows. Each create call first records which user and reception it serves. It
 * then clears earlier results and runs the request in the scope, dropping any response whose key
 * no longer matches the current one. getPaymentIntent turns the stored payment, record, user and
 * sign code into an Intent for OrderPaymentActivity. A broadcast receiver registered in init and
 * removed in onCleared starts document signing when an order payment completion broadcast carrying
 * those same extras arrives.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Order
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.IRCreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OrderPrintFormType
import ru.jalnezo.simedpatientcommon.core.api.requests.SignReceptionDocumentRequest
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class UserConsentViewModel(application: Application): BaseViewModel(application) {
    private val TAG = "UserConsentViewModel"

    private val actionsModel = ApplicationDataManager.getInstance(application).actionsModel
    private val userManager = UserDataManager.getInstance(application)

    /**
     * Compared as user.age < legalAge in three places: with a threshold of 18, a patient aged 16
     * gets the main user attached as legal person and signs through the main user's barcode, while
     * a patient aged 18 does not.
     */
    private val legalAge = SettingsManagerV2.getIntOption(
        application,
        medorgId,
        SettingType.MaxAgeForLegalPersonNeeded
    )
    val useDocSigning = SettingsManagerV2.getBooleanOption(
        application,
        medorgId,
        SettingType.UseEDocumentSigning
    )
    /**
     * When false, getPrintFormType returns TovCheck without any database or network lookup, so no
     * identity document is ever attached to an order.
     */
    private val useLongContractSigning = SettingsManagerV2.getBooleanOption(
        application,
        medorgId,
        SettingType.UseLongPersonContract
    )
    val requireScrollToBottom = SettingsManagerV2.getBooleanOption(
        application,
        medorgId,
        SettingType.RequireScrollToBottomContractForSigning
    )

    /**
     * The document, payment and error flows hold the results of the latest create call only, and
     * _currentRecordGUID or _currentIdr tells which reception they belong to.
     */
    private val _orderDocument = MutableStateFlow<DocumentData?>(null)
    private val _orderError = MutableStateFlow<String?>(null)
    private val _orderPayment = MutableStateFlow<Order?>(null)
    /**
     * Starts as TovCheck and keeps the last computed value, since reset does not touch it.
     */
    private val _orderPrintFormType = MutableStateFlow(OrderPrintFormType.TovCheck)
    private val _currentUserId = MutableStateFlow<Int?>(null)
    private val _currentRecordGUID = MutableStateFlow<String?>(null)
    private val _currentIdr = MutableStateFlow<Int?>(null)

    private val _signCode = MutableStateFlow<String?>(null)

    /**
     * Set from outside and forwarded as the "code" extra of the payment intent; signing is skipped
     * later if it is still null.
     */
    var signCode : String?
        get() = _signCode.value
        set(value) {
            _signCode.value = value
        }

    val orderDocument = _orderDocument.asStateFlow()
    val orderError = _orderError.asStateFlow()
    val orderPayment = _orderPayment.asStateFlow()

    val orderPrintFormType = _orderPrintFormType.asStateFlow()

    val currentUserId = _currentUserId.asStateFlow()
    val currentRecordGUID = _currentRecordGUID.asStateFlow()

    /**
     * Clears every per-reception value so the next create call cannot be skipped by its duplicate
     * check.
     */
    fun reset() {
        _currentUserId.value = null
        _currentRecordGUID.value = null
        _currentIdr.value = null
        _orderDocument.value = null
        _orderPayment.value = null
        _orderError.value = null
        _signCode.value = null
    }

    /**
     * Returns early only when the same record already has a document, so repeated calls reuse it,
     * while a previous failure (document still null) lets a retry go through.
     */
    fun createReceptionOrder(user: UserDataModel, recordGUID: String, sourceType: Int) {
        if (
            recordGUID == _currentRecordGUID.value
            && _orderDocument.value != null
        ) {
            return
        }

        // State is cleared before launching so observers see an empty state while loading and
        // never see the previous record's document under the new GUID.
        _currentUserId.value = user.PatientId
        _currentRecordGUID.value = recordGUID
        _currentIdr.value = null

        _orderDocument.value = null
        _orderPayment.value = null
        _orderError.value = null
        _signCode.value = null

        scope.launch {
            // Must run first because the request's printFormType and whether an identity document
            // is attached both depend on it.
            _orderPrintFormType.value = getPrintFormType(user)

            try {
                val mainUser = db.getMainUser()
                val request = CreateOrderRequest(
                    medorgId,
                    getUserBarcode(user.PatientId),
                    mainUser.Phone,
                    user.Surname,
                    user.Name,
                    user.Patronymic,
                    user.birthdateString,
                    user.sexString,
                    recordGUID,
                    sourceType,
                    printFormType = orderPrintFormType.value.type,
                    signDocument = if (orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract) {
                        // Only sent when the personal contract must be signed; if no identity
                        // document is stored, !! throws, and the catch below turns that into
                        // orderError.
                        db.getUserIdentityDocument(user.PatientId).first!!.toRequest()
                    } else { null }
                )
                if (user.age < legalAge) {
                    request.legalPerson = getMainUserInfo()
                }
                val response = service.createReceptionOrder(
                    request
                )
                // Another createReceptionOrder, an internet order (which sets the GUID to null) or
                // reset may have run meanwhile; a response for a record that is no longer current
                // is dropped.
                if (_currentRecordGUID.value != recordGUID) return@launch
                _orderDocument.value = response.document
                _orderPayment.value = response.order
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                // Errors for a record that is no longer current are only logged.
                if (_currentRecordGUID.value == recordGUID) _orderError.value = e.message
            }
        }
    }

    /**
     * Requests again when the idr changes or no document is loaded yet; unlike
     * createReceptionOrder it leaves _signCode as it was.
     */
    fun createInternetReceptionOrder(user: UserDataModel, idr: Int) {
        if (
            _currentIdr.value != idr
            || _orderDocument.value == null
        ) {
            _currentUserId.value = user.PatientId
            _currentIdr.value = idr
            // The GUID is unknown until the server answers; it is filled from internetEntryGUID so
            // the payment intent and later signing have a record id.
            _currentRecordGUID.value = null

            _orderDocument.value = null
            _orderPayment.value = null
            _orderError.value = null

            scope.launch {
                _orderPrintFormType.value = getPrintFormType(user)

                try {
                    val request = IRCreateOrderRequest(
                        medorgId,
                        null,
                        null,
                        user.Surname,
                        user.Name,
                        user.Patronymic,
                        user.birthdateString,
                        user.sexString,
                        printFormType = orderPrintFormType.value.type,
                        idr = idr,
                        identityDocument = if (orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract) {
                            db.getUserIdentityDocument(user.PatientId).first!!.toRequest()
                        } else { null }
                    )
                    if (user.age < legalAge) {
                        request.legalPerson = getMainUserInfo()
                    }
                    val response = service.createWebOrder(
                        request
                    )
                    // Drops the response if a different idr was requested or reset ran while this
                    // call was in flight.
                    if (_currentIdr.value != idr) return@launch
                    _orderDocument.value = response.document
                    _orderPayment.value = response.order
                    _currentRecordGUID.value = response.internetEntryGUID
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    if (_currentIdr.value == idr) _orderError.value = e.message
                }
            }
        }
    }

    /**
     * Returns null until a create call has stored a payment; otherwise it packs the current
     * session values as extras.
     */
    fun getPaymentIntent(): Intent? {
        if (_orderPayment.value == null) {
            return null
        }

        val intent = Intent(
            getApplication<Application>(),
            OrderPaymentActivity::class.java
        )

        intent.putExtra("payment_url", _orderPayment.value!!.paymentUrl)
        intent.putExtra("recordGUID", _currentRecordGUID.value)
        intent.putExtra("userId", _currentUserId.value)
        intent.putExtra("code", _signCode.value)
        // True only when getPrintFormType chose the personal contract form.
        intent.putExtra("signContract", orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)

        return intent
    }

    /**
     * Does nothing unless both recordId and code are non-null. The user, main user and barcode are
     * read on the calling thread before the coroutine starts.
     */
    fun signReceptionDocuments(userId: Int, recordId: String?, code: String?, requestType: Int = 1) {
        if (
            null != recordId
            && null != code
        ) {
            val mainUser = db.getMainUser()
            val user = db.ReadPatient(userId)
            val userBarcode = getUserBarcode(userId)

            scope.launch {
                try {
                    val request = SignReceptionDocumentRequest(
                        medorgId,
                        userBarcode,
                        mainUser.Phone,
                        recordId,
                        requestType,
                        code,
                        // Minors are signed for by the main user
                        personBarcode = if (user.age < legalAge) {
                            getUserBarcode(mainUser.PatientId)
                        } else {
                            userBarcode
                        }
                    )

                    val response = service.signReceptionDocument(request)

                    // The action is registered under the returned actionGUID before the local sign
                    // entry links that action to the record, and only then is the result broadcast
                    // sent.
                    actionsModel.registerAction(
                        response.actionGUID,
                        userBarcode,
                        PatientActionType.sign_reception_document_request
                    )

                    db.addReceptionSignEntry(
                        recordId,
                        response.actionGUID,
                        userId
                    )

                    actionsModel.sendSignReceptionDocumentResultBroadcast()
                } catch (e: Exception) {
                    // Failures are only logged; no flow reports them to the UI.
                    Log.e(TAG, "Failed to sign reception documents: $e")
                }
            }
        }
    }

    /**
     * Looks the patient up by barcode, then resends signing with the fixed code "0000" and request
     * type 2 instead of the default 1.
     */
    fun updateReceptionDocuments(userBarcode: String, recordId: String) {
        val user = userManager.getUserFromBarcode(medorgId, userBarcode)
        signReceptionDocuments(
            user.PatientId,
            recordId,
            "0000",
            2
        )
    }

    // Signs the reception documents once the order payment has completed
    private val paymentResultReceiver = object: BroadcastReceiver() {
        // A missing "userId" extra becomes 0, and a missing GUID or code makes
        // signReceptionDocuments a no-op.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (null == intent) {
                return
            }

            signReceptionDocuments(
                intent.getIntExtra("userId", 0),
                intent.getStringExtra("recordGUID"),
                intent.getStringExtra("code")
            )
        }
    }

    /**
     * Registered as not exported, so only broadcasts from within this app reach it; the matching
     * unregister is in onCleared.
     */
    init {
        ContextCompat.registerReceiver(
            application,
            paymentResultReceiver,
            IntentFilter("ru.jalnezo.order_payment_complete"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(paymentResultReceiver)
        super.onCleared()
    }

    /**
     * Decision order: setting off gives TovCheck; a stored status of Success or Sent gives
     * TovCheck and any other stored status gives TovCheckPersonContract. With no stored status the
     * server's client card decides: contractSigned false gives TovCheckPersonContract and true
     * gives TovCheck.
     */
    private suspend fun getPrintFormType(user: UserDataModel): OrderPrintFormType {
        return if ( !useLongContractSigning ) {
            OrderPrintFormType.TovCheck
        } else {
            val contractStatus = db.getUserContractStatus(user.PatientId).first
            if (contractStatus != null) {
                if (contractStatus == ActionStatus.Success || contractStatus == ActionStatus.Sent) {
                    OrderPrintFormType.TovCheck
                } else {
                    OrderPrintFormType.TovCheckPersonContract
                }
            } else {
                try {
                    val cardRequest = GetClientCardInfoRequest(
                        medorgId,
                        getUserBarcode(user.PatientId),
                        user.Phone
                    )
                    val cardInfo = service.getClientCardInfo(
                        cardRequest
                    )
                    if ( !cardInfo.contractSigned ) {
                        OrderPrintFormType.TovCheckPersonContract
                    } else {
                        OrderPrintFormType.TovCheck
                    }
                } catch (e: Exception) {
                    // If the card lookup fails, the contract form is chosen, so signing is
                    // requested rather than skipped.
                    OrderPrintFormType.TovCheckPersonContract
                }
            }
        }
    }

    /**
     * Builds the legal person from the main user; !! throws when the main user has no stored
     * identity document, and inside the create calls that surfaces as orderError.
     */
    private fun getMainUserInfo(): PersonInfo {
        val user = db.getMainUser()
        return PersonInfo(
            user.Surname,
            user.Name,
            user.Patronymic,
            user.birthdateString,
            user.sexString,
            barcode = getUserBarcode(user.PatientId),
            identityDocument = db.getUserIdentityDocument(user.PatientId).first!!.toRequest()
        )
    }
}
