/*
 * Holds in-memory state about the patients stored on the device and publishes it as StateFlows,
 * with LiveData mirrors for part of it. There are three roles: the main user, whose phone goes
 * into every server request; the active user, which starts as the main user; and the current user,
 * whose identity document and contract details are shown. State is read from `db`, and contract
 * status is filled in by `service` calls launched in `scope`. Each such call drops its result if
 * the relevant user changed while it ran. Receivers, added by registerReceivers and removed by
 * unregisterReceivers, reload state when action results are broadcast. Construction needs a main
 * user in the database, because init dereferences it with !!.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonContractRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequestType
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity

//объект с данными об основном и дополнительных пользователях
class UserDataViewModel(
    application: Application
) : BaseViewModel(application) {
    companion object {
        /**
         * Action of the broadcast that updateAuthorizedUsersReceiver listens for; receiving it
         * runs update().
         */
        const val UPDATE_UI_BROADCAST =
            "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR_UPDATE_UI"

    }
    private val TAG = "UserDataModel"

    /**
     * Shared actions registry; signContractForUser registers the action GUID of every successful
     * sign request here.
     */
    private val actionsModel =
        ApplicationDataManager.getInstance(application)
            .actionsModel

    /**
     * Older user manager kept in step: every change of the active user is passed to its
     * setCurrentUser, and addFamilyMember makes it reload from the database.
     */
    private val legacyUserManager = ApplicationDataManager
        .getInstance(application)
        .userManager

    /**
     * Filled by update(). setActiveUser, setCurrentUser and signContractForUser find users here by
     * PatientId, so a patient that update() has not loaded yet is treated as unknown.
     */
    private val _users = MutableStateFlow(listOf<UserDataModel>())
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    /**
     * The four fields below are filled by setCurrentUser from the pairs returned by db: the
     * document and its status come from each pair's first element, and the IIAN value and error
     * text come from the second.
     */
    private val _currentUserDoc = MutableStateFlow<IdentityDocument?>(null)
    private val _currentUserDocStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserDocError = MutableStateFlow<String?>(null)
    private val _currentUserIIAN = MutableStateFlow<String?>(null)
    private val _mainUser = MutableStateFlow<UserDataModel?>(null)
    /**
     * Set to the main user in init and changed by setActiveUser; reloadActiveUser derives the
     * three fields below from it.
     */
    private val _activeUser = MutableStateFlow<UserDataModel?>(null)
    private val _activeUserIdentityDoc = MutableStateFlow<IdentityDocument?>(null)
    private val _activeUserIdentityDocStatus = MutableStateFlow<ActionStatus?>(null)
    /**
     * Null means not known yet; it stays null while the server check started by reloadActiveUser
     * is pending.
     */
    private val _activeUserIsContractSigned = MutableStateFlow<Boolean?>(null)
    /**
     * Set in init from whether the main user has an identity document; after that it only ever
     * changes to true.
     */
    private val _isIdentityDocBannerHidden = MutableStateFlow(false)
    /**
     * setCurrentUser sets this to true from a local Success status; otherwise it sets false at
     * once, and the server answer may later replace that value.
     */
    private val _isCurrentUserContractSigned = MutableStateFlow<Boolean?>(null)
    /**
     * Cleared on every setCurrentUser. requestContractForCurrentUser returns early while this is
     * non-null, so it caches the text for the current user.
     */
    private val _currentUserContractText = MutableStateFlow<DocumentData?>(null)
    private val _currentUserContractTextError = MutableStateFlow<String?>(null)
    private val _currentUserContractStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserContractError = MutableStateFlow<String?>(null)
    /**
     * Loaded from db only when the local contract status is Success. It is null otherwise, and it
     * is reset to null after a sign request succeeds.
     */
    private val _currentUserContracts = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)

    val users: StateFlow<List<UserDataModel>> = _users.asStateFlow()
    val currentUser: StateFlow<UserDataModel?> = _currentUser.asStateFlow()
    val mainUser: StateFlow<UserDataModel?> = _mainUser.asStateFlow()
    val activeUser: StateFlow<UserDataModel?> = _activeUser.asStateFlow()
    val activeUserIdentityDocument: StateFlow<IdentityDocument?> = _activeUserIdentityDoc.asStateFlow()
    val activeUserIdentityDocumentStatus: StateFlow<ActionStatus?> = _activeUserIdentityDocStatus.asStateFlow()
    val activeUserIsContractSigned: StateFlow<Boolean?> = _activeUserIsContractSigned.asStateFlow()
    val currentUserIdentityDoc: StateFlow<IdentityDocument?> = _currentUserDoc.asStateFlow()
    val currentUserIdentityDocStatus: StateFlow<ActionStatus?> = _currentUserDocStatus.asStateFlow()
    val currentUserIdentityDocError: StateFlow<String?> = _currentUserDocError.asStateFlow()
    val currentUserIIAN: StateFlow<String?> = _currentUserIIAN.asStateFlow()
    val currentUserContractText: StateFlow<DocumentData?> = _currentUserContractText.asStateFlow()
    val currentUserContractTextError: StateFlow<String?> = _currentUserContractTextError.asStateFlow()
    val currentUserContractStatus: StateFlow<ActionStatus?> = _currentUserContractStatus.asStateFlow()
    val currentUserContractError: StateFlow<String?> = _currentUserContractError.asStateFlow()
    val isCurrentUserContractSigned: StateFlow<Boolean?> = _isCurrentUserContractSigned.asStateFlow()
    val currentUserContracts: StateFlow<List<ReceptionDocumentEntity>?> = _currentUserContracts.asStateFlow()
    val isIdentityDocBannerHidden: StateFlow<Boolean> = _isIdentityDocBannerHidden.asStateFlow()

    /**
     * LiveData views of the same flows, for observers that use LiveData.
     */
    val mainUserLD: LiveData<UserDataModel?> = _mainUser.asLiveData()
    val activeUserLD: LiveData<UserDataModel?> = _activeUser.asLiveData()
    val activeUserIsContractSignedLD: LiveData<Boolean?> = _activeUserIsContractSigned.asLiveData()

    /**
     * Read once, when the model is built, for medorgId. A user younger than this gets the main
     * user attached as legal person in the contract request and signs with the main user's
     * barcode. For example, with 18, a user aged 15 uses the main user's data.
     */
    private val _legalAge = SettingsManagerV2.getIntOption(
        application,
        medorgId,
        SettingType.MaxAgeForLegalPersonNeeded
    )
    val legalAge: Int get() = _legalAge
    /**
     * Read once at construction; later settings changes are not picked up by this instance.
     */
    private val _contractSigningEnabled = SettingsManagerV2.getBooleanOption(
        application,
        medorgId,
        SettingType.UseLongPersonContract
    )
    val isContractSigningEnabled: Boolean get() = _contractSigningEnabled

    private val updateIdentityDocBannerReceiver = object : BroadcastReceiver() {
        // Refreshes the current user and the active user, then lets updateIdentityDocBanner hide
        // the banner if the main user now has a document.
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadUserData()
            reloadActiveUser()
            updateIdentityDocBanner()
        }
    }

    private val signContractResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadUserData()
            reloadActiveUser()
        }
    }

    private val openSignContractReceiver = object : BroadcastReceiver() {
        // Calls signContractForCurrentUser with request type `request` rather than the default
        // `sign`, for whoever is the current user when the broadcast arrives.
        override fun onReceive(context: Context?, intent: Intent?) {
            signContractForCurrentUser("0000", SignPersonDogovorRequestType.request)
        }
    }

    private val updateAuthorizedUsersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            update()
        }
    }

    private val sendIdentityDocumentErrorResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadUserData()
        }
    }

    private val orderPaymentCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Acts only when the intent carries signContract=true. A missing userId becomes -1,
            // which matches no user, so the sign call returns false and only reloadUserData runs.
            // A missing code becomes an empty string.
            if (intent?.getBooleanExtra("signContract", false) == true) {
                val userId = intent.getIntExtra("userId", -1)
                val code = intent.getStringExtra("code") ?: ""
                signContractAfterPayment(userId, code)
            }
        }
    }

    /**
     * Marks each patient as authorized when a barcode is stored for it, then refreshes
     * current-user state. An empty read leaves the published list and current user as they were.
     * The objects read from db are changed in place before the new list is published.
     */
    fun update() {
        val usersList = db.ReadPatients().toList()
        if (usersList.isNotEmpty()) {
            _users.value = usersList.map {
                val userCode = AuthorizationManager.getUserBarcode(
                    getApplication(),
                    medorgId,
                    it.PatientId
                )
                it.IsAuthorized = !userCode.isNullOrEmpty()
                it
            }
            reloadUserData()
        }
    }

    fun hideIdentityDocBanner() {
        _isIdentityDocBannerHidden.value = true
    }

    /**
     * Hides the banner only; it never shows it again. Requires a main user.
     */
    fun updateIdentityDocBanner() {
        val patientId = mainUser.value!!.PatientId
        if (db.getUserIdentityDocument(patientId).first != null) {
            _isIdentityDocBannerHidden.value = true
        }
    }

    /**
     * Order matters here. The main user is read first because everything after dereferences it.
     * The active user must be set before reloadActiveUser, which needs it. update() comes last: it
     * fills _users, and reloadUserData then calls setCurrentUser, which looks the main user up in
     * that list.
     */
    init {
        _mainUser.value = db.getMainUser()
        val userIdentityDoc = db.getUserIdentityDocument(_mainUser.value!!.PatientId)
        //баннер с напоминанием о документе скрыт, если документ основного пользователя уже есть
        _isIdentityDocBannerHidden.value = userIdentityDoc?.first != null

        _activeUser.value = _mainUser.value

        reloadActiveUser()
        //sync with legacy manager
        legacyUserManager.setCurrentUser(_activeUser.value)

        update()
    }

    /**
     * Registered by the screen that shows the user data (MainScreen) and unregistered when it leaves,
     * so each receiver is registered once at a time.
     */
    override fun registerReceivers() {
        registerAppReceiver(
            getApplication<Application>(),
            updateIdentityDocBannerReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT")
        )

        registerAppReceiver(
            getApplication<Application>(),
            signContractResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT")
        )

        registerAppReceiver(
            getApplication<Application>(),
            openSignContractReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING")
        )

        registerAppReceiver(
            getApplication<Application>(),
            updateAuthorizedUsersReceiver,
            IntentFilter(UPDATE_UI_BROADCAST)
        )

        registerAppReceiver(
            getApplication<Application>(),
            sendIdentityDocumentErrorResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
        )

        registerAppReceiver(
            getApplication<Application>(),
            orderPaymentCompleteReceiver,
            IntentFilter("ru.jalnezo.order_payment_complete")
        )
    }

    override fun unregisterReceivers() {
        // Each receiver is tried on its own, so one that was never registered does not stop the
        // others from being removed.
        listOf(
            updateIdentityDocBannerReceiver,
            signContractResultReceiver,
            openSignContractReceiver,
            updateAuthorizedUsersReceiver,
            sendIdentityDocumentErrorResultReceiver,
            orderPaymentCompleteReceiver
        ).forEach {
            // A receiver that is not registered throws; nothing is left to unregister then.
            try {
                getApplication<Application>().unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, receivers are registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app are delivered. Older versions use the two-argument overload.
     */
    private fun registerAppReceiver(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * A null id is ignored. The id is looked up in _users, so it must already have been loaded by
     * update(). The legacy manager is updated before reloadActiveUser runs.
     */
    fun setActiveUser(userId: Int?) {
        if (userId == null) return
        val activeUserModel = _users.value.firstOrNull { it.PatientId == userId }
        _activeUser.value = activeUserModel
        //sync with legacy manager
        legacyUserManager.setCurrentUser(_activeUser.value)

        reloadActiveUser()
    }

    fun getActiveUserBarcode(): String = getUserBarcode(_activeUser.value!!.PatientId)

    fun getActiveUserPhone(): String = _mainUser.value!!.Phone

    /**
     * Reads the document and its status from db. Contract signed is set to true for a local
     * Success status. With no local record (null), the server is asked through getClientCardInfo,
     * and a failed call yields false. Any other local status, such as Sent or Error, yields false
     * without a request.
     */
    fun reloadActiveUser() {
        val activeUserPatientId = _activeUser.value!!.PatientId

        _activeUserIdentityDoc.value = db.getUserIdentityDocument(activeUserPatientId).first
        _activeUserIdentityDocStatus.value = db.getUserIdentityDocumentStatus(activeUserPatientId).first

        val status = db.getUserContractStatus(activeUserPatientId).first
        if (status == ActionStatus.Success) {
            _activeUserIsContractSigned.value = true
        } else if (status == null) {
            scope.launch {
                try {
                    val response = service.getClientCardInfo(
                        GetClientCardInfoRequest(
                            medorgId, getUserBarcode(activeUserPatientId),
                            mainUser.value!!.Phone
                        )
                    )
                    // The active user may have changed during the call; this check keeps the
                    // earlier user's answer from overwriting the new user's flag.
                    if (_activeUser.value?.PatientId == activeUserPatientId) {
                        _activeUserIsContractSigned.value = response.contractSigned
                    }
                } catch (e: Exception) {
                    if (_activeUser.value?.PatientId == activeUserPatientId) {
                        _activeUserIsContractSigned.value = false
                    }
                }
            }
        } else {
            _activeUserIsContractSigned.value = false
        }

    }

    /**
     * Persists the choice, re-reads the main user from db and makes it the active user. The banner
     * is then hidden if the new main user already has any identity document status recorded.
     */
    fun setMainUser(userId: Int?) {
        if (userId == null) return

        db.setMainUser(userId)
        _mainUser.value = db.getMainUser()

        setActiveUser(userId)

        if (!_isIdentityDocBannerHidden.value &&
            getMainUserIdentityDocStatus() != null) {
            _isIdentityDocBannerHidden.value = true
        }
    }

    fun getMainUserIdentityDocStatus(): ActionStatus? = db
            .getUserIdentityDocumentStatus(_mainUser.value!!.PatientId)
            .first

    fun getMainUserBarcode(): String = getUserBarcode(_mainUser.value!!.PatientId)

    /**
     * Also resets the contract text so that requestContractForCurrentUser fetches it again for the
     * new user. Unlike reloadActiveUser, every status other than Success triggers a server check.
     * A failed check is only logged and leaves the flag false.
     */
    fun setCurrentUser(userId: Int?) {
        if (userId == null) return
        _currentUser.value = _users.value.firstOrNull { it.PatientId == userId }

        val identityDoc = db.getUserIdentityDocument(userId)
        val identityDocStatus = db.getUserIdentityDocumentStatus(userId)
        val contractStatus = db.getUserContractStatus(userId)
        _currentUserDoc.value = identityDoc?.first
        _currentUserIIAN.value = identityDoc?.second
        _currentUserDocStatus.value = identityDocStatus.first
        _currentUserDocError.value = identityDocStatus.second

        _currentUserContractText.value = null
        _currentUserContractTextError.value = null
        _currentUserContractStatus.value = contractStatus.first
        _currentUserContractError.value = contractStatus.second

        when {
            contractStatus.first == ActionStatus.Success -> {
                _isCurrentUserContractSigned.value = true
                _currentUserContracts.value = db.getUserContracts(userId)
            }
            else -> {
                _isCurrentUserContractSigned.value = false
                _currentUserContracts.value = null
                scope.launch {
                    try {
                        val response = service.getClientCardInfo(
                            GetClientCardInfoRequest(
                                medorgId,
                                getUserBarcode(userId),
                                mainUser.value!!.Phone
                            )
                        )
                        // Skips the answer if the current user changed while the request ran.
                        if (_currentUser.value?.PatientId == userId) {
                            _isCurrentUserContractSigned.value = response.contractSigned
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to fetch contract status: $e")
                    }
                }
            }
        }
    }

    /**
     * Writes the role to db, then publishes a clone in both the current user and the users list.
     * Because it is a new instance, collectors see a change; mutating the shared object would
     * compare equal to itself and would not be emitted.
     */
    fun setCurrentUserRole(role: FamilyRole) {
        db.setPatientRole(_currentUser.value!!.PatientId, role.type)
        val newModel = _currentUser.value!!.clone().apply { Role = role.type }
        _currentUser.update { newModel }
        _users.update { currentUsers ->
            currentUsers.map { user ->
                if (user.PatientId == _currentUser.value!!.PatientId) newModel else user
            }
        }
    }

    /**
     * Does nothing while text is already loaded. userId is captured before the launch so the
     * response can be dropped if the current user changes; the request itself is built from
     * whoever is current when the coroutine runs.
     */
    fun requestContractForCurrentUser() {
        if (_currentUserContractText.value != null) return

        _currentUserContractTextError.value = null
        _currentUserContractText.value = null

        val userId = _currentUser.value?.PatientId
        scope.launch {
            try {
                // Build request object to request contract text
                val userBarcode = getUserBarcode(_currentUser.value!!.PatientId)
                val personInfo = PersonInfo(
                    _currentUser.value!!.Surname, _currentUser.value!!.Name,
                    _currentUser.value!!.Patronymic, _currentUser.value!!.getBirthdateString(),
                    _currentUser.value!!.getSexString(), userBarcode,
                    _currentUserDoc.value!!.toRequest()
                )
                val request = PersonContractRequest(
                    medorgId, userBarcode, mainUser.value!!.Phone,
                    personInfo
                )
                //check if we should add legal person to contract
                if (_currentUser.value!!.getAge() < _legalAge) {
                    val legalPersonBarcode = getUserBarcode(_mainUser.value!!.PatientId)
                    val legalPerson = PersonInfo(
                        _mainUser.value!!.Surname, _mainUser.value!!.Name,
                        _mainUser.value!!.Patronymic, _mainUser.value!!.getBirthdateString(),
                        _mainUser.value!!.getSexString(), legalPersonBarcode,
                        db.getUserIdentityDocument(_mainUser.value!!.PatientId)
                            .first.toRequest()
                    )
                    request.legalPerson = legalPerson
                }
                val response = service.requestPersonContract(request)
                if (_currentUser.value?.PatientId != userId) return@launch

                _currentUserContractText.update {
                    response.document
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to get contract: $e")
                if (_currentUser.value?.PatientId != userId) return@launch
                // On failure, both the contract status and the two error flows are set, but only
                // if the same user is still current.
                _currentUserContractStatus.value = ActionStatus.Error
                _currentUserContractError.value = "Невозможно запросить подписание договора. " +
                        "Пожалуйста, повторите попытку позднее."
                _currentUserContractTextError.value = e.message
            }
        }
    }

    /**
     * The sign request goes through signContractForUser, which records the attempt in db either
     * way. Here the result is published only if the same user is still current: success marks the
     * status Sent and clears the cached contracts list, and failure marks it Error with the
     * user-facing message.
     */
    fun signContractForCurrentUser(
        code: String,
        requestType: SignPersonDogovorRequestType = SignPersonDogovorRequestType.sign
    ) {
        scope.launch {
            val userId = _currentUser.value!!.PatientId
            val userSignedContract = signContractForUser(userId, code, requestType)
            if (_currentUser.value?.PatientId != userId) return@launch
            if (userSignedContract) {
                _currentUserContractStatus.value = ActionStatus.Sent
                _currentUserContractError.value = null
                _currentUserContracts.value = null
            } else {
                _currentUserContractStatus.value = ActionStatus.Error
                _currentUserContractError.value = "Невозможно запросить подписание договора. " +
                        "Пожалуйста, повторите попытку позднее."
            }
        }
    }

    /**
     * If the paid user is the one on screen, the current-user path is used so its flows update.
     * Otherwise the signing runs in the background and the current user's state is reloaded
     * afterwards.
     */
    private fun signContractAfterPayment(userId: Int, code: String) {
        if (_currentUser.value != null && userId == _currentUser.value!!.PatientId) {
            signContractForCurrentUser(code)
        } else {
            scope.launch {
                signContractForUser(userId, code)
                reloadUserData()
            }
        }
    }

    /**
     * Returns false with no db write when the user is not in _users. On success the action is
     * registered and its GUID is stored with no error. On any exception, a record with a null GUID
     * and an error text is stored. The last request argument is the signer's barcode: for a user
     * under legal age, such as 12 when the limit is 18, it is the main user's barcode.
     */
    private suspend fun signContractForUser(
        userId: Int,
        code: String,
        requestType: SignPersonDogovorRequestType = SignPersonDogovorRequestType.sign
    ): Boolean {
        val user = _users.value.firstOrNull { it.PatientId == userId } ?: return false
        try {
            // Build request object to sign contract
            val userBarcode = getUserBarcode(user.PatientId)
            val mainUserBarcode = getUserBarcode(_mainUser.value!!.PatientId)
            val response = service.signPersonContract(
                SignPersonDogovorRequest(
                    medorgId, userBarcode, _mainUser.value!!.Phone,
                    requestType.type,
                    code,
                    if (user.getAge() < _legalAge) mainUserBarcode else userBarcode
                )
            )

            actionsModel.registerAction(
                response.actionGUID,
                userBarcode,
                PatientActionType.sign_person_dogovor_request
            )
            db.addUserContract(user.PatientId, response.actionGUID, null)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Unable to sign contract: $e")
            db.addUserContract(user.PatientId, null, "Неизвестная ошибка")
        }
        return false
    }

    /**
     * Requests the signed contract again only when the server says it is signed but there is no
     * usable local status (null or Invalid).
     */
    fun showSignedContractForCurrentUser() {
        if ((_currentUserContractStatus.value == null ||
            _currentUserContractStatus.value == ActionStatus.Invalid) &&
            _isCurrentUserContractSigned.value == true
        ) {
            signContractForCurrentUser("0000", SignPersonDogovorRequestType.request)
        }
    }

    /**
     * The clone takes the main user's phone, marked as confirmed. The returned id is the PatientId
     * that db assigns. update() then publishes the new member, and the legacy manager reloads.
     */
    fun addFamilyMember(user: UserDataModel): Int {
        val newUser = user.clone().apply {
            Phone = _mainUser.value!!.Phone
            setPhoneConfirmed(true)
        }
        val patientId = db.AddPatient(newUser).PatientId
        update()

        //Sync
        legacyUserManager.LoadFromDB()

        return patientId
    }

    /**
     * If the deleted user was the active one, the main user becomes active before update()
     * republishes the list.
     */
    fun removeCurrentFamilyMember() {
        scope.launch {
            val userPid = _currentUser.value!!.PatientId
            db.DeletePatientData(userPid)
            if (userPid == _activeUser.value!!.PatientId) {
                setActiveUser(_mainUser.value!!.PatientId)
            }
            update()
        }
    }

    /**
     * Only the main and current users are cleared; the active user keeps its value. The next
     * reloadUserData reads the main user from db again.
     */
    fun clear() {
        _mainUser.value = null
        _currentUser.value = null
    }

    /**
     * Re-reads document and contract state for the current user, falling back to the main user
     * when none is set.
     */
    fun reloadUserData() {
        if (_currentUser.value == null) {
            if (_mainUser.value == null) _mainUser.value = db.getMainUser()
            setCurrentUser(_mainUser.value!!.PatientId)
        } else {
            setCurrentUser(_currentUser.value!!.PatientId)
        }
    }
}
