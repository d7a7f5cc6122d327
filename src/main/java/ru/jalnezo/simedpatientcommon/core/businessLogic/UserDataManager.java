/*
 * Process-wide singleton that caches the patient list from the local database and publishes the
 * selected patient through a LiveData. It also ties patient selection to registering the device
 * for push notifications. LoadFromDB is the hub: it rereads all patients into mUsers and
 * republishes the row flagged as last selected, and most read and write methods call it so the
 * cache follows the database. Selecting a patient through setCurrentUser, setCurrentUserAt or
 * setUserFromBarcode marks that patient in the database and then registers the device's Firebase
 * token for them on the server. Every getInstance call replaces the stored Context, so later
 * database access uses the most recent caller's context.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsHttpRepository;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsRepositoryManager;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsRequest;
import ru.jalnezo.simedpatientcommon.core.actions.models.CheckActionsResponse;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.repository.RegisterDeviceHttp;
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService;

public class UserDataManager {
    private static final String TAG="UserDataManager";
    private static UserDataManager instance = null;
    private Context mContext;
    private MutableLiveData<UserDataModel> mCurrentUser;

    private List<UserDataModel> mUsers;


    /**
     * Set to true once LoadFromDB finds at least one patient; nothing in this class resets it to
     * false.
     */
    public boolean isAllUsersLoaded = false;

    private UserDataManager() {
        mCurrentUser = new MutableLiveData<UserDataModel>();
    }

    private UserDataManager(Context context) {
        mCurrentUser = new MutableLiveData<UserDataModel>();
        this.mContext = context;
    }

    /**
     * The lock covers only creation and the context swap, not the other methods.
     */
    public synchronized static UserDataManager getInstance(Context context) {
        if (null == instance) {
            instance = new UserDataManager(context);
        }else{
            if (instance.mContext!=context)
                instance.mContext = context;
        }
        return instance;
    }

    public UserDataModel getCurrentUser(){
        // A reload happens only when a user is already published, refreshing it from the database.
        // With nothing published, the main user is read from the database instead, and the patient
        // list is not reloaded.
        if (mCurrentUser==null || mCurrentUser.getValue()!=null){
            LoadFromDB();
        }
        if(mCurrentUser!=null && mCurrentUser.getValue()!=null) {
            return mCurrentUser.getValue();
        }
        return getMainUser();
    }



    /*
     * Данные для генерации QR кода
     * */
    public String getBarcodeObserver(Context context,int medorgId,int patientId)
    {
        // Same as the overload below, except the caller supplies the context instead of the stored
        // one.
        final String token =  AuthorizationManager.getUserBarcode(context, medorgId, patientId);
        return token;
    }

    /**
     * Данные для генерации QR кода
     */
    public String getBarcodeObserver(int medorgId,int patientId)
    {
        final String token =  AuthorizationManager.getUserBarcode(mContext, medorgId, patientId);
        return token;
    }






        public List<UserDataModel> getUsers() {
            LoadFromDB();
            return mUsers;
        }
        public UserDataModel getLocalUser(int patientId) {
            // The database is reread only when the cache is empty. Lookup is by PatientId and
            // returns null when no cached patient matches.
            if(mUsers==null || mUsers.size()==0) {
                LoadFromDB();
            }
           for ( UserDataModel u:mUsers ) {
               if(u.PatientId==patientId)return u;
            }
        return null;
    }
        public UserDataModel getMainUser(){
            DBHelper db=new DBHelper(mContext);
            return db.getMainUser();
        }

    /*
     * Удаляем всех пользователей
     * */
    public void DeleteAllUser(){

        DBHelper db = new DBHelper(mContext);
        // getUsers reloads first, so every stored patient is deleted, not just the ones cached
        // earlier; the cached list and the published user are left unchanged.
        List<UserDataModel> userDataModelList = getUsers();
        for (UserDataModel userData: userDataModelList) {
            db.DeletePatientData(userData.PatientId);
        }
    }

        public UserDataManager LoadFromDB(){
            DBHelper db=new DBHelper(mContext);
            mUsers=db.ReadPatients();

            // When the database has no patients, the published user keeps its previous value.
            if(mUsers!=null && mUsers.size()>0) {

                isAllUsersLoaded = true;

                for (int i=0; i<mUsers.size(); i++) {
                    if (mUsers.get(i).isLastSelected()) {
                        // Publishes only when the flagged row differs by equals from the current
                        // value, which avoids notifying observers again with the same user.
                        if (!Objects.equals(mCurrentUser.getValue(), mUsers.get(i))) {
                            // LiveData.setValue throws when called off the main thread, so the
                            // catch falls back to postValue, which delivers the value
                            // asynchronously.
                            try {
                                mCurrentUser.setValue(mUsers.get(i));
                            }catch (Exception ex){
                                mCurrentUser.postValue(mUsers.get(i));
                            }
                        }
                        // The first row flagged as last selected wins.
                        break;
                    }
                }
            }
            return this;
        }


    private void deleteAction(){

        // On a new thread, asks the server which locally stored actions it no longer knows and
        // deletes those locally when the response lists any.
        final Runnable task = new Runnable() {

            @Override
            public void run() {
                final CheckActionsRequest request = ActionsRepositoryManager.getCheckActionsRequestModel(mContext);
                final CheckActionsResponse response = ActionsHttpRepository.checkActionsRequest(mContext, request);
                if (response!=null && response.NotFoundedActions != null)
                ActionsRepositoryManager.deleteAction(response, mContext);
            }
        };

        final Thread t= new Thread(task);
        t.start();
    }
    public UserDataModel AddToDB(UserDataModel patient){
        DBHelper db=new DBHelper(mContext);
        // Returns the row as AddPatient stored it, then reloads so that mUsers includes it.
        UserDataModel local=db.AddPatient(patient);
        db.close();
        LoadFromDB();// перечитываем
        return local;
    }

    public void setMainUser(UserDataModel user){
        DBHelper db=new DBHelper(mContext);
        // Writes the main-user flag to the database only; the cache and the published user are not
        // touched.
        db.setMainUser(user.PatientId);
    }

    public boolean setCurrentUserAt(int patientId){

        DBHelper db=new DBHelper(mContext);
        // The reload happens before SelectUser, so the new selection is applied to the cache by
        // hand below. Because it is posted with postValue, observers and getCurrentUser may still
        // see the previous user for a moment.
        LoadFromDB();

            if (db.SelectUser(patientId)) {

                UserDataModel user = db.ReadPatient(patientId);

                if (user!=null) {

                    mCurrentUser.postValue(user);

                    if (mUsers!=null)
                    for (int i=0;i<mUsers.size();i++) {
                        if (mUsers.get(i).PatientId==patientId) {
                            mUsers.set(i, user);
                            break;
                        }
                    }

                    /*
                    * Регистрируем токен на сервере
                    * */
                    registerFirebaseToken(mContext, patientId);

                    return true;
                }
            }

        // Reached when SelectUser fails or the row cannot be read; no token is registered in that
        // case.
        return false;
    }

    /*
    * Регистрация токена
    * */
    public void  registerFirebaseToken (Context context, int patientId){

        // The clinic id comes from the app configuration rather than from an argument, so the
        // device is always registered against that clinic.
        int clinicId= DataPathDefault.clinicIdLoadFromXml(context);

        // Any failure while getting the token or registering the device is logged and swallowed;
        // the patient selection is not undone.
        try {

            FirebaseMessageService firebaseMessageService = new FirebaseMessageService();
            String token = firebaseMessageService.getFirebaseToken(mContext);
            RegisterDeviceHttp registerDeviceHttp = new RegisterDeviceHttp();
            registerDeviceHttp.RegisterDevice(mContext, clinicId, patientId, token);
            SLogger.i("Firebase ", "firebase token :" + token);

        }catch (Exception ex){
            SLogger.e("Firebase ", "firebase token : error");
            ex.printStackTrace();
        }
    }
        public void setCurrentUser(UserDataModel user){
            // user must be non-null, since FIO is called on it before anything else. The result of
            // SelectUser is ignored, and LoadFromDB then publishes whichever row is flagged.
            Log.d(TAG,"Выбран пользователь "+user.FIO());
            DBHelper db=new DBHelper(mContext);
            db.SelectUser(user.PatientId);
            LoadFromDB();

            /*
             * Регистрируем токен на сервере
             * */
            registerFirebaseToken(mContext, user.PatientId);

        }

        /*
        * Удаляем данный о пользователе и аунтификационной информации
        * */
        public void removeUserAndAuthorization(int clinicId, int patientId){

            DBHelper db =new DBHelper(mContext);
            db.DeletePatientData(patientId);
            db.DeleteAuthenticationInformation(clinicId, patientId);

        }

        /*
        * Определяем пользователь по qr коду
        * */
        public UserDataModel getUserFromBarcode(int clinicId, String QRCodeCartNumber){


            // Uses the cached mUsers without reloading, so LoadFromDB must have run first. Each
            // patient's barcode string is computed and compared with the scanned value, and the
            // first match is returned.
            for (UserDataModel user : mUsers) {

                String temp = getBarcodeObserver(mContext, clinicId, user.PatientId);

                if (temp.equals(QRCodeCartNumber)) {

                    return user;
                }
            }

            // A code that matches no cached patient falls back to the current user.
            return getCurrentUser();
        }
        public void setUserFromBarcode(int clinicId, String QRCodeCartNumber){
            UserDataModel user = getUserFromBarcode(clinicId, QRCodeCartNumber);
            // With no match this selects the current user again, which also registers the token
            // again.
            setCurrentUser(user);
        }

    /*
     * Удаляем аккаунт (устанавливает текущего пользователя в null)
     * */
    public void removeAccount(){
        // Only clears the LiveData, and must run on the main thread because setValue throws
        // elsewhere; the database keeps all patient data.
        mCurrentUser.setValue(null);
    }



}
