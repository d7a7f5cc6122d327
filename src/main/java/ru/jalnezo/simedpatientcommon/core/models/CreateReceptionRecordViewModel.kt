/*
 * Books a reception appointment in three network steps: price a basket of services, create the
 * record, then confirm it. init must supply the user and reception view models before any request,
 * because every request reads the chosen medical organization, branch, worker, doctor, date, time
 * cells and services from the reception model and the patient's barcode and phone from the user
 * model. Each step publishes its results and errors through read-only StateFlows. createRecord
 * sends the sum and service rows stored by prepareReceptionBasket, and confirmRecord and both
 * statistics methods need the idr stored by createRecord.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateInternetRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetRecordContextRow
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryBasketRequest
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

/**
 * Holds the state of one booking attempt; reset returns it to the starting values so the same
 * instance can serve a new attempt.
 */
class CreateReceptionRecordViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "CreateReceptionRecordVM"

    /**
     * Both models are lateinit, so calling any request method before init throws
     * UninitializedPropertyAccessException outside the try blocks.
     */
    private lateinit var userModel : UserDataViewModel
    private lateinit var receptionModel : ReceptionRecordViewModel

    /**
     * Null until a basket has been priced, and cleared again at the start of every
     * prepareReceptionBasket call.
     */
    private val _sumTotal = MutableStateFlow<Double?>(null)
    private val _sumDiscount = MutableStateFlow<Double?>(null)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _servicesInfo = MutableStateFlow<List<InternetEntryBasketService>>(emptyList())
    /**
     * Set only when the server reports a successful createRecord; while it is null, confirmRecord
     * and both statistics methods return without sending anything.
     */
    private val _idr = MutableStateFlow<Int?>(null)
    private val _guid = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow<Boolean>(false)
    /**
     * Becomes true only after the server confirms the record with a positive count.
     */
    private val _isConfirmed = MutableStateFlow<Boolean>(false)
    private val _paymentMethod = MutableStateFlow<PaymentMethod>(PaymentMethod.None)

    val sumTotal : StateFlow<Double?> = _sumTotal.asStateFlow()
    val sumDiscount : StateFlow<Double?> = _sumDiscount.asStateFlow()
    val errorMessage : StateFlow<String?> = _errorMessage.asStateFlow()
    val servicesInfo : StateFlow<List<InternetEntryBasketService>> = _servicesInfo.asStateFlow()
    val isLoading : StateFlow<Boolean> = _isLoading.asStateFlow()
    val isConfirmed : StateFlow<Boolean> = _isConfirmed.asStateFlow()
    val idr : StateFlow<Int?> = _idr.asStateFlow()
    val paymentMethod : StateFlow<PaymentMethod> = _paymentMethod.asStateFlow()


    /**
     * Read once at construction, with true used when the option is absent; it decides whether
     * createRecord also sends the main user's barcode.
     */
    private val useMainPatientCard = SettingsManagerV2.getBooleanOption(
        context = application,
        medorgId = medorgId,
        setting = SettingType.UseMainPatientCard,
        defaultValue = true
    )

    /**
     * Also read only at construction, so a change to the setting later is not seen by this
     * instance.
     */
    private val allowOnlinePayment : Boolean = SettingsManagerV2.getBooleanOption(
        context = application,
        medorgId = medorgId,
        setting = SettingType.AllowOnlinePayment,
        defaultValue = true
    )

    /**
     * Must run before prepareReceptionBasket, createRecord, confirmRecord or the statistics
     * methods.
     */
    fun init(
        userModel: UserDataViewModel,
        receptionModel: ReceptionRecordViewModel
    ) {
        this.userModel = userModel
        this.receptionModel = receptionModel
    }

    fun reset() {
        _sumTotal.value = null
        _sumDiscount.value = null
        _errorMessage.value = null
        _servicesInfo.value = emptyList()
        _idr.value = null
        _guid.value = null
        _isLoading.value = false
        _isConfirmed.value = false
        _paymentMethod.value = PaymentMethod.None
    }

    /**
     * Clears only the chosen payment method and leaves the record id and confirmation flag
     * untouched.
     */
    fun resetPaymentMethod() {
        _paymentMethod.value = PaymentMethod.None
    }

    fun isOnlinePaymentEnabled() : Boolean {
        return allowOnlinePayment
    }

    /**
     * Asks the server to price the selected services for the chosen doctor, slot and patient, then
     * stores the total, the discount and the server's service list.
     */
    fun prepareReceptionBasket() {
        // Returns at once while a request of this view model is in flight.
        if (_isLoading.value) return

        scope.launch {
            _isLoading.value = true
            // Old totals are cleared first so observers do not show a previous basket's sums while
            // the new request runs.
            _sumTotal.value = null
            _sumDiscount.value = null
            _errorMessage.value = null

            try {
                // A missing selection makes a !! throw NullPointerException inside the try, so it
                // ends as the generic error message. foldRight starts from the last selected
                // service, so selections A, B, C are sent as C, B, A, each with count 1 and its
                // listed price. A null selection sends null services.
                val response = service.prepareReceptionBasket(
                    request = PrepareInternetEntryBasketRequest(
                        medorganizationId = receptionModel.medorganizationId.value!!,
                        barcode = userModel.getActiveUserBarcode(),
                        phone = userModel.getActiveUserPhone(),
                        branchId = receptionModel.selectedBranch.value!!.id,
                        workerId = receptionModel.selectedWorker.value!!.id,
                        doctorId = receptionModel.selectedDoctor.value!!.id,
                        isRemote = receptionModel.remoteFlag.value!!,
                        selectedDateStart = receptionModel.selectedReceptionRecordDate.value!!,
                        services = receptionModel.selectedServices.value
                            ?.foldRight(emptyList<InternetEntryBasketService>()) { it, sum ->
                                sum + InternetEntryBasketService(
                                    servId = it.id,
                                    count = 1,
                                    price = it.price
                                )
                            }
                    )
                )
                // The server's figures replace anything local, and createRecord later sends
                // exactly these values.
                _sumTotal.value = response.sum
                _sumDiscount.value = response.sumDiscount
                _servicesInfo.value = response.services
            }
            catch (e: Exception) {
                Log.e(TAG, e.toString())
                _errorMessage.value = "Невозможно оформить запись на прием. Повторите попытку позднее."
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Creates the record from the current selections and the priced basket, storing the server's
     * idr and guid on success.
     */
    fun createRecord() {
        if (_isLoading.value) return

        // Cleared synchronously, before the coroutine starts, so observers never pair a new
        // attempt with the previous record's id.
        _idr.value = null
        _guid.value = null
        scope.launch {
            _isLoading.value = true
            try {
                // foldRightIndexed walks the cells from last to first and adds the separator
                // before every cell except the first one walked. Cells 10:00-10:30 and 10:30-11:00
                // therefore give "10:30-11:00; 10:00-10:30", and a null selection gives null.
                val selectedCells = receptionModel.selectedReceptionRecordTime.value
                val response = service.createRecord(
                    CreateInternetRecordRequest(
                        medorganizationId = receptionModel.medorganizationId.value!!,
                        doctorId = receptionModel.selectedDoctor.value!!.id,
                        branchId = receptionModel.selectedBranch.value!!.id,
                        workerId = receptionModel.selectedWorker.value!!.id,
                        fio = userModel.activeUser.value!!.FIO(),
                        dateStart = receptionModel.selectedReceptionRecordDate.value!!,
                        // time ranges joined as "start-end", separated by "; "
                        timeStart = selectedCells
                            ?.foldRightIndexed("") { idx, cell, sum ->
                                "$sum${if (idx < selectedCells.size - 1) "; " else ""}${cell.time_start}-${cell.time_end}"
                            },
                        barcode = userModel.getActiveUserBarcode(),
                        phone = userModel.getActiveUserPhone(),
                        isRemote = receptionModel.remoteFlag.value!!,
                        sum = _sumTotal.value,
                        servicesString = _servicesInfo.value
                            .mapIndexed {
                                    // Position is the zero-based index of the row in the basket
                                    // list returned by prepareReceptionBasket.
                                    idx, service ->
                                        InternetRecordContextRow(
                                            position = idx,
                                            id = service.servId,
                                            count = service.count,
                                            price = service.price
                                        )
                                },
                        mainBarcode =
                            if (useMainPatientCard) userModel.getMainUserBarcode()
                            else null
                    )
                )
                // A response that arrives but reports failure leaves idr null and shows the
                // server's own message.
                if (response.success) {
                    _idr.value = response.idr
                    _guid.value = response.guid
                }
                else {
                    _errorMessage.value = response.errorMessage
                }
            }
            catch (e: Exception) {
                // Unlike prepareReceptionBasket, the exception is not logged; its message is shown
                // to the user instead.
                _errorMessage.value = "Невозможно оформить запись. Ошибка ${e.message}"
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Sets the loading flag and payment method synchronously, before the coroutine, and does not
     * check whether another request is already loading.
     */
    fun confirmRecord(paymentMethod: PaymentMethod) {
        if (_idr.value == null) return

        _isConfirmed.value = false
        _isLoading.value = true
        _paymentMethod.value = paymentMethod
        scope.launch{
            try {
                val response = service.confirmRecord(receptionModel.medorganizationId.value!!, _idr.value!!)

                // A positive count means the server confirmed the record. Zero or a negative value
                // is reported as an error. A record booked from a promotion or a message is reported
                // before the page, seeing it confirmed, clears the record's preset values.
                if (response.toInt() > 0) {
                    // predefinedValues is null for an ordinary booking; an id above zero marks its
                    // source. Each statistics call launches its own coroutine and is not awaited,
                    // so isConfirmed turns true without waiting for them.
                    receptionModel.predefinedValues?.let {
                        if (it.promotionId > 0) sendPromotionStatistics(it.promotionId)
                        if (it.messageId > 0) sendNotificationStatistics(it.messageId)
                    }
                    _isConfirmed.value = true
                }
                else _errorMessage.value = "Невозможно подтвердить запись. Повторите попытку позднее"

            }
            catch (e: Exception) {
                _errorMessage.value = "Невозможно подтвердить запись. Ошибка: ${e.message}"
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Reports that the record came from a promotion. A failure is only logged and never reaches
     * errorMessage, so it does not affect the booking.
     */
    fun sendPromotionStatistics(promoId: Int) {
        if (idr.value == null) return

        scope.launch {
            try {
                service.onCreateRecordFromPromotion(
                    OnCreateRecordFromPromotionRequest(
                        medorganizationId = receptionModel.medorganizationId.value!!,
                        barcode = userModel.getActiveUserBarcode(),
                        phone = userModel.getActiveUserPhone(),
                        promoId = promoId,
                        idr = idr.value!!
                    )
                )
            }
            catch (e: Exception) {
                Log.e(TAG, "Failed to send promotion statistics: $e")
            }
        }
    }

    /**
     * Works like sendPromotionStatistics, but reports the message id that led to the booking.
     */
    fun sendNotificationStatistics(messageId: Int) {
        if (idr.value == null) return

        scope.launch {
            try {
                service.onCreateRecordFromMessage(
                    OnCreateRecordFromMessageRequest(
                        medorganizationId = receptionModel.medorganizationId.value!!,
                        barcode = userModel.getActiveUserBarcode(),
                        phone = userModel.getActiveUserPhone(),
                        messageId = messageId,
                        idr = idr.value!!
                    )
                )
            }
            catch (e: Exception) {
                Log.e(TAG, "Failed to send notification statistics: $e")
            }
        }
    }

}
