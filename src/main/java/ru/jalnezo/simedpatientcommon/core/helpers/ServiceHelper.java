/*
 * Starts, stops and detects Android services, and renews background authorization checks. For each
 * unfinished authentication record in the local database, its GUID is posted to the server's
 * current registration endpoint on an AsyncTask; a 2xx reply starts AuthorizationCheckerService
 * with the record's values if it is not running, any other reply stops it, and the record is
 * updated in the database either way. Request state lives in instance fields written by
 * UpdateAuthorizationAsyncService and read by the shared result listener, with each task copying
 * those fields when created. The caller's listener receives the start, errors and result of each
 * check.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

/**
 * The shared registration callback reads mGUID, mContext, mServiceClass and intentValues when the
 * result arrives. At that point they are set back to the values of the UpdateAuthorizationAsyncService
 * call that started that check.
 */
public class ServiceHelper {
	/**
	 * Gates only the two info logs in ServiceIsStarted.
	 */
	private static boolean DEBUG = true;
    private static String TAG = "ServiceHelper";

    private String mGUID;
    private Context mContext;
    public Class<AuthorizationCheckerService> mServiceClass;
    private Map<String, String> intentValues;
    private OnAsynchronousProcessingChangesListener parentListener;
    private List<String> updatingAuthorizationGUIDList;

    /**
     * Matches the class name, ignoring case, against at most 100 running services; since Android
     * 8.0 getRunningServices lists only the caller's own services, so only this app's services can
     * be found.
     */
    public static <T extends Class<? extends Service>> boolean ServiceIsStarted(Context mContext, T serviceClass) {
        if(DEBUG)SLogger.i(TAG, "Проверка, запущена ли служба " + serviceClass.getName());
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(100);
        boolean exist = false;
        for (int i = 0; i < runningServices.size(); i++) {
            if (serviceClass.getName().equalsIgnoreCase(runningServices.get(i).
                    service.getClassName())) {
                exist = true;
                break;
            }
        }
        if(DEBUG)SLogger.i(TAG, "Статус службы. " + serviceClass.getName() + ". Запущена: " + exist);
        return exist;
    }

    public void UpdateAllAuthorizationAsyncServices(Context context, OnAsynchronousProcessingChangesListener listener){
        String timeout = context.getResources().getString(R.string.comm_service_sending_delay);
        String checkUrl = DataPathDefault.getServerAuthorizationUrl(context) + context.getResources().getString(R.string.check_authorization_api);
        String registrationUrl = DataPathDefault.getServerAuthorizationUrl(context) + context.getResources().getString(R.string.current_registration_api);
        // The delay resource must hold an integer, or parseInt throws NumberFormatException before
        // any record is read.
        final int delayAction = Integer.parseInt(timeout);

        // A fresh list on each call, so it counts only the records of this run.
        this.updatingAuthorizationGUIDList = new ArrayList<>();

        DBHelper dbHelper = new DBHelper(context);
        List<AuthenticationDataModel> authenticationDataModelList = dbHelper.ReadAllAuthenticationData();
        for (AuthenticationDataModel dataModel: authenticationDataModelList) {
            if(!dataModel.isFinished){
                Map<String, String> intentValues = new HashMap<>();
                String guid = dataModel.actionGUID;
                // A GUID shared by several records is counted once, yet a check is still started
                // for every unfinished record.
                if(!this.updatingAuthorizationGUIDList.contains(guid))
                    this.updatingAuthorizationGUIDList.add(guid);
                intentValues.put("ACTION_GUID", guid);
                intentValues.put("ACTION_URL", checkUrl);
                intentValues.put("CHECK_URL", registrationUrl);
                intentValues.put("ACTION_DELAY", "" + delayAction);
                intentValues.put("ACTION_CLINIC_ID", "" + dataModel.clinicId);
                intentValues.put("ACTION_PATIENT_ID", "" + dataModel.patientId);
                intentValues.put("ACTION_PHONE", dataModel.phone);

                // Only the service class is passed; the service itself is started later, once the
                // check reports a 2xx status.
                UpdateAuthorizationAsyncService(context, guid, AuthorizationCheckerService.class, intentValues, listener);
            }
        }

        // With no unfinished records the listener is told at once with 0 and must not be null
        // here; otherwise it hears from each started check instead.
        if(this.updatingAuthorizationGUIDList.size() == 0)listener.onPostExecute(0);
    }

    public <T extends Class<AuthorizationCheckerService>> void  UpdateAuthorizationAsyncService(Context context, String name, T serviceClass, Map<String, String> intentValues, OnAsynchronousProcessingChangesListener listener){
        // A blank name gets a random UUID, which also replaces ACTION_GUID in the map, so the map
        // must be modifiable.
        if(StringHelper.IsNullOrWhiteSpace(name)){
            this.mGUID = UUID.randomUUID().toString();
            intentValues.remove("ACTION_GUID");
            intentValues.put("ACTION_GUID", mGUID);
        }else{
            this.mGUID = name;
        }
        this.mContext = context;
        this.mServiceClass = serviceClass;
        this.parentListener = listener;
        this.intentValues = intentValues;
        // The sender created next copies these fields, so a later call overwriting them does not
        // change which GUID and values this check's result is handled with.
        registeredInServerCheckAsync(context, this.mGUID);
    }


    public static <T extends Class<? extends Service>> void StartService(Context mContext, T serviceClass, Map<String, String> intentValues) {
        // Each map entry becomes a String extra; a null map starts the service with no extras.
        Intent intent = new Intent(mContext, serviceClass);

        StringBuilder intentValuesString = new StringBuilder();
        if(intentValues != null) {
            for (Map.Entry<String, String> item : intentValues.entrySet()) {
                intent.putExtra(item.getKey(), item.getValue());
                intentValuesString.append(item.getKey()).append(" - ").append(item.getValue()).append(" | ");
            }
        }
        Log.v(TAG, "Запущен сервис " + serviceClass.getName() + ". " + intentValuesString);
        mContext.startService(intent);
    }


    public static <T extends Class<? extends Service>> void StopService(Context mContext, T serviceClass) {
        int count = 5;
        // Tries at most 5 stops, repeating only while the service is still listed as running;
        // stopService returns whether a running service matched.
        while(ServiceIsStarted(mContext, serviceClass) && count > 0) {
            boolean success = mContext.stopService(new Intent(mContext, serviceClass));
            SLogger.w(TAG, "Остановка сервиса " + serviceClass.getName() + "  -  " + success);
            count--;
        }
    }

    //<editor-fold desc="ServerAuthorization">
    //Проверка актуальности регистрации на сервере
    private OnAsynchronousProcessingChangesListener onRegisteredInServerRequestChangesListener = new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPreExecute() {
            if(parentListener != null)
                parentListener.onPreExecute();
        }

        @Override
        public void doInBackground() {
            if(parentListener != null)
                parentListener.doInBackground();
        }

        @Override
        public void onPostExecute(Object result) {
            // A null result counts as 0; any status outside 200..299, e.g. 0 or 401, takes the
            // failure branch, while 204 starts or keeps the service.
            int statusCode = 0;
            // parseInt on toString expects an integer result, such as the Integer the task
            // delivers.
            if(result != null)
                statusCode = Integer.parseInt(result.toString());
            SLogger.i(TAG, mGUID + " Актуальность регистрации на сервере. Код: " + statusCode);
            boolean isServiceStarted = ServiceIsStarted(mContext, mServiceClass);
            DBHelper dbHelper = new DBHelper(mContext);
            if (statusCode >= 200 && statusCode < 300) {
                if(isServiceStarted){
                    // Both success paths update the record the same way, with the first flag
                    // false; both failure paths set it true.
                    dbHelper.EditAuthenticationInformationAt(mGUID, false, false);
                    SLogger.i(TAG, mGUID + " Сервис уже запущен. Идет проверка окончания авторизации. Всё корректно.");
                }else {
                    // intentValues carries the GUID, URLs, delay, clinic, patient and phone that
                    // the caller put in the map.
                    ServiceHelper.StartService(mContext, mServiceClass, intentValues);
                    dbHelper.EditAuthenticationInformationAt(mGUID, false, false);
                    SLogger.i(TAG, mGUID + " Выполнен запуск сервиса. Идёт проверка окончания авторизации");
                }
            } else {
                //Произошла ошибка получения актуальности регистрации. Останавливаем службу
                if(isServiceStarted){
                    ServiceHelper.StopService(mContext, mServiceClass);
                    dbHelper.EditAuthenticationInformationAt(mGUID, true, false);
                    SLogger.i(TAG, mGUID + " Сервис остановлен");
                }else{
                    dbHelper.EditAuthenticationInformationAt(mGUID, true, false);
                    SLogger.i(TAG, mGUID + " Запись о регистрации в БД помечена, как завершенная");
                }
            }

            // The parent receives the raw result only after the service and the database record
            // have been handled.
            if(parentListener != null)
                parentListener.onPostExecute(result);
        }

        @Override
        public void onCancelled() {
            SLogger.i(TAG, mGUID + " Отменен процесс проверки актуальности регистрации");
            if(parentListener != null)
                parentListener.onCancelled();
        }

        @Override
        public void onError(Exception exception) {
            // Reached from the task's doInBackground, so this runs on the background thread;
            // onPostExecute with the status code still follows.
            Log.e(TAG, mGUID + " Ошибка в процессе проверки актуальности авторизации");
            if(parentListener != null)
                parentListener.onError(exception);
        }
    };
    /**
     * Each check gets its own task; AsyncTask.execute runs tasks one after another on a shared
     * serial executor, so checks for several records are sent in order.
     */
    private void registeredInServerCheckAsync(Context context, String name){
        ClientGUID clientTestGUID = new ClientGUID();
        clientTestGUID.GUID = name;
        String url = DataPathDefault.getServerAuthorizationUrl(context);
        String currentRegistrationApiName = context.getResources().getString(R.string.current_registration_api);
        RegisteredInServerAsyncSender asyncSender = new RegisteredInServerAsyncSender(onRegisteredInServerRequestChangesListener);
        asyncSender.setURL(url + currentRegistrationApiName);
        asyncSender.execute(clientTestGUID);
    }
    private class RegisteredInServerAsyncSender extends AsyncTask<ClientGUID, Void, Integer> {
        private final OnAsynchronousProcessingChangesListener mListener;
        private String url;
        /**
         * Field initializers run at construction, capturing the outer fields as set by the
         * UpdateAuthorizationAsyncService call that created this task.
         */
        private final String guid = mGUID;
        private final Context context = mContext;
        private final Class<AuthorizationCheckerService> serviceClass = mServiceClass;
        private final Map<String, String> values = intentValues;
        private final OnAsynchronousProcessingChangesListener parent = parentListener;

        public RegisteredInServerAsyncSender(OnAsynchronousProcessingChangesListener listener) {
            this.mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListener.onPreExecute();
        }

        @Override
        protected Integer doInBackground(ClientGUID... clientGUIDS) {
            // Only the first GUID is sent; with none, status 0 is returned without a request.
            int resultStatusCode = 0;
            if (clientGUIDS.length > 0) {
                ClientGUID clientGUID = clientGUIDS[0];
                HttpHelper<String> sender = new HttpHelper<>();
                ResponseModel<String> result = sender.SendPost(url, clientGUID, String.class);
                // An exception is reported through onError, yet the status code is still read and
                // returned.
                if (sender.LastException != null)
                    mListener.onError(sender.LastException);
                resultStatusCode = result.statusCode;
            }
            return resultStatusCode;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            mGUID = guid;
            mContext = context;
            mServiceClass = serviceClass;
            intentValues = values;
            parentListener = parent;
            mListener.onPostExecute(s);
        }

        /**
         * Must be called before execute, since doInBackground posts to this URL.
         */
        public void setURL(String url) {
            this.url = url;
        }
    }
    //</editor-fold>

}
