/*
 * Keeps the identity document of one chosen patient and sends it to the clinic server.
 * setCurrentUser loads the patient, document, IIAN, status and error from the local database into
 * state flows. setIdentityDocument saves the document locally first, marks it Sent and posts it on
 * an IO coroutine. It then either registers the returned action or stores an error status and
 * error text. The final server result arrives later as a broadcast. The receiver then reloads the
 * patient from the database and passes the stored status to the listener set through
 * setIdentityDocumentResultListener.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.SendIdentityDataRequest
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ErrorMessage
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

/**
 * ViewModel для работы с документами, удостоверяющими личность
 */
class IdentityDocumentViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val TAG = "IdentityDocumentModel"
    private val _db: DBHelper = DBHelper(application)
    private val _medorgId: Int = DataPathDefault.clinicIdLoadFromXml(application)
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val service: ApiService = ApiClient.getService(application)
    /**
     * These five flows hold one patient's snapshot and change together: setCurrentUser sets all
     * five from the database, and setIdentityDocument updates the document part.
     */
    private val _currentUser: MutableStateFlow<UserDataModel?> = MutableStateFlow(null)
    private val _currentUserDoc: MutableStateFlow<IdentityDocument?> = MutableStateFlow(null)
    private val _currentUserDocStatus: MutableStateFlow<ActionStatus?> = MutableStateFlow(null)
    private val _currentUserDocError: MutableStateFlow<String?> = MutableStateFlow(null)
    private val _currentUserIIAN: MutableStateFlow<String?> = MutableStateFlow(null)
    /**
     * Read once when the model is built, so a setting changed later is not seen until a new
     * instance exists.
     */
    private val _legalAge: Int = SettingsManagerV2.getIntOption(application, _medorgId, SettingType.MaxAgeForLegalPersonNeeded)
    private val _identityDocCallback: MutableStateFlow<((ActionStatus) -> Unit)?> = MutableStateFlow(null)
    /**
     * May be null; then a successful send registers no action.
     */
    private val actionsModel: ActionsViewModel? = run {
        val manager = ApplicationDataManager.getInstance(application)
        manager.getActionsModel()
    }
    /**
     * Текущий пользователь
     */
    val currentUser: StateFlow<UserDataModel?> = _currentUser.asStateFlow()
    /**
     * Паспортные данные текущего пользователя
     */
    val currentUserIdentityDoc: StateFlow<IdentityDocument?> = _currentUserDoc.asStateFlow()
    /**
     * Статус отправки паспортных данных текущего пользователя
     */
    val currentUserIdentityDocStatus: StateFlow<ActionStatus?> = _currentUserDocStatus.asStateFlow()

    /**
     * Сообщение об ошибке отправки паспортных данных текущего пользователя
     */
    val currentUserIdentityDocError: StateFlow<String?> = _currentUserDocError.asStateFlow()
    /**
     * ИИАН текущего пользователя. Nullable строка
     */
    val currentUserIIAN: StateFlow<String?> = _currentUserIIAN.asStateFlow()
    /**
     * Колбэк-функция, которая вызывается после ответа от сервера с результатом отправки паспорта
     */
    val identityDocumentCallback: StateFlow<((ActionStatus) -> Unit)?> = _identityDocCallback.asStateFlow()

    /**
     * BroadcastReceiver для получения событий о результате отправки документа
     */
    private val idResultReceiver = object : BroadcastReceiver() {
        // Registered for the send-result action in init and unregistered in onCleared.
        override fun onReceive(context: Context?, intent: Intent?) {
            // The result has already been written to the database elsewhere, so reloading makes
            // the flows show it before the listener runs.
            reloadUserData()
            // Falls back to Invalid when no status was loaded, for example if no patient was ever
            // selected.
            _identityDocCallback.value?.invoke(_currentUserDocStatus.value ?: ActionStatus.Invalid)
        }
    }

    /**
     * Must stay paired with the unregister in onCleared, or the receiver keeps this model alive
     * after it is cleared.
     */
    init {
        application.registerReceiver(
            idResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT")
        )
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(idResultReceiver)
        super.onCleared()
    }

    /**
     * Возраст, до которого требуется законный представитель
     */
    val legalAge: Int
        get() {
            return _legalAge
        }

    /**
     * Метод для выбора текущего пользователя
     * @param userId Id пользователя
     */
    fun setCurrentUser(userId: Int){
        // The first call gives a pair of (document, IIAN); the second gives a pair of (status,
        // error text).
        val doc = _db.getUserIdentityDocument(userId)
        val docStatus = _db.getUserIdentityDocumentStatus(userId)
        _currentUser.value = _db.ReadPatient(userId)
        _currentUserDoc.value = doc.first
        _currentUserIIAN.value = doc.second
        _currentUserDocStatus.value = docStatus.first
        _currentUserDocError.value = docStatus.second
    }

    /**
     * Метод для установки паспортных данных пользователя
     * @param _doc Паспортные данные
     * @param iian ИИАН
     */
    fun setIdentityDocument(_doc: IdentityDocument, iian: String){
        //Подставляем название типа документа
        val resources = getApplication<Application>().resources
        // Replaces any given type name with the localized title for docType. This needs
        // setCurrentUser to have run before, since the next lines read the current patient.
        val doc = _doc.copy(docTypeName = resources.getString(IdentityDocumentType.getTextId(_doc.docType)!!))
        //Записываем в БД паспортные данные
        val patientId = _currentUser.value!!.PatientId
        // The local write comes first. If it fails, nothing is sent to the server.
        val res = _db.setIdentityDocument(patientId, doc, iian)
        //Если записан успешно
        if(res){
            //Записываем их в состояния
            _currentUserDoc.value = doc
            _currentUserIIAN.value = iian
            // Sent is shown at once; the final status replaces it when the result broadcast
            // triggers a reload.
            _currentUserDocStatus.value = ActionStatus.Sent
            _currentUserDocError.value = null
            //Получаем barcode пользователя
            val barcode = getUserBarcode(_currentUser.value!!.PatientId)
            //И запускаем корутину
            scope.launch{
                // patientId was captured before launch, so an error is stored for this patient
                // even if another one is selected meanwhile. HttpException must be caught before
                // Exception, which would otherwise swallow it.
                try{
                    //Отправляем паспортные данные на сервер.
                    val response = service.sendClientIdentityData(SendIdentityDataRequest(
                        patientClinicId = _medorgId,
                        barcode = barcode,
                        mainPhone = _db.getMainUser().Phone,
                        IIAN = iian.ifEmpty { null },
                        doctorClinicId = null,
                        identityDocument = doc.toRequest()
                    ))
                    //Если статус 200, сохраняем actionGuid
                    actionsModel?.registerAction(response.actionGUID, barcode, PatientActionType.send_identity_data_request)
                }
                catch (e: HttpException){
                    //Если ошибка, экстрактим из нее Message
                    var errorMessage: String? = null
                    // Only a 400 reply is searched for a server message. For example, a 400 whose
                    // body has a message gives Error with that text, while a 500 gives
                    // InternalError.
                    if(e.code() == 400){
                        // A missing error body is passed as an empty string. If nothing can be
                        // parsed, errorMessage stays null.
                        val message = JsonHelper<ErrorMessage>().ImportFromJSON(e.response()?.errorBody()?.string() ?: "", ErrorMessage::class.java)
                        errorMessage = message?.message
                    }
                    if(errorMessage != null){
                        _currentUserDocStatus.value = ActionStatus.Error
                        _currentUserDocError.value = errorMessage
                    }
                    else
                    {
                        // Used both for a non-400 code and for a 400 reply without a readable
                        // message.
                        _currentUserDocStatus.value = ActionStatus.InternalError
                        _currentUserDocError.value = getApplication<Application>().resources.getString(R.string.identity_doc_unknown_error)
                    }
                    // The status is stored before the broadcast, so a reload after it reads the
                    // error from the database rather than Sent.
                    _db.setUserIdentityDocumentStatus(patientId, _currentUserDocStatus.value, _currentUserDocError.value)
                    actionsModel!!.sendIdentityDocumentErrorBroadcast()
                }
                catch (e: Exception){
                    // Network, parsing and other failures get the same generic status and text as
                    // an unparsed HTTP error.
                    _currentUserDocStatus.value = ActionStatus.InternalError
                    _currentUserDocError.value = getApplication<Application>().resources.getString(R.string.identity_doc_unknown_error)
                    _db.setUserIdentityDocumentStatus(patientId, _currentUserDocStatus.value, _currentUserDocError.value)
                    actionsModel!!.sendIdentityDocumentErrorBroadcast()
                }
            }
        }
        else{
            // The document was not stored locally. The error text is left null, unlike the network
            // failure paths, and nothing is written to the database.
            _currentUserDocStatus.value = ActionStatus.InternalError
            _currentUserDocError.value = null
            actionsModel!!.sendIdentityDocumentErrorBroadcast()
        }
    }

    /**
     * Метод для установки колбэка, который вызывается при получении результата отправки паспортных данных
     * @param callback Колбэк
     */
    fun setIdentityDocumentResultListener(callback: ((ActionStatus) -> Unit)?){
        // Passing null removes the listener, and the receiver then only reloads the data.
        _identityDocCallback.value = callback
    }

    /**
     * Метод для получения barcode пользователя
     * @param patientId Id пользователя
     * @return Barcode пользователя
     */
    fun getUserBarcode(patientId: Int): String{
        // The barcode depends on both the clinic id read at construction and the patient id.
        return AuthorizationManager.getUserBarcode(getApplication(), _medorgId, patientId)
    }

    //Перезагрузка данных текущего пользователя из БД
    private fun reloadUserData(){
        // Does nothing until setCurrentUser has chosen a patient.
        if(_currentUser.value != null)
            setCurrentUser(_currentUser.value!!.PatientId)
    }
}
