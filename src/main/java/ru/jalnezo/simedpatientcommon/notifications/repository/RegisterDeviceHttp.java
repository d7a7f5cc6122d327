/*
 * Registers this device's push token with the server for one clinic and patient. The request
 * carries the app package name, the clinic id, the observer barcode for that clinic and patient,
 * the current user's phone and the token. It is posted asynchronously with a shared listener that
 * only logs the outcome.
 */
package ru.jalnezo.simedpatientcommon.notifications.repository;

import android.content.Context;
import android.util.Log;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.RegisterDeviceRequest;

public class RegisterDeviceHttp {
    private static final String TAG = "RegisterDeviceHttp";

    /**
     * Returns without sending anything when there is no current user. The phone comes from the
     * current user, while the barcode is looked up for the patientId that was passed in.
     */
    public void RegisterDevice(Context context, int clinicId, int patientId, String token){
        String path = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.register_device);
        String applicationId = context.getPackageName();
        UserDataModel userDataModel = UserDataManager.getInstance(context).getCurrentUser();
        if(userDataModel==null){
            return;
        }
        RegisterDeviceRequest registerDeviceRequest = new RegisterDeviceRequest();
        registerDeviceRequest.appName = applicationId;
        registerDeviceRequest.medorgId = clinicId;
        registerDeviceRequest.barcode = UserDataManager.getInstance(context).getBarcodeObserver(clinicId, patientId);
        registerDeviceRequest.phone = userDataModel.Phone;
        registerDeviceRequest.token = token;
        Log.i("RegisterDevice",registerDeviceRequest.toString());
        HttpAsyncHelper<String> httpHelper = new HttpAsyncHelper<>(path.toString(), testStatisticListener);
        httpHelper.post(registerDeviceRequest, String.class);
    }

    /**
     * One listener instance serves every registration made through this object: success logs the
     * raw response, errors log the exception, and nothing is retried.
     */
    OnAsynchronousProcessingChangesListener<String> testStatisticListener = new OnAsynchronousProcessingChangesListener<String>() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(String response) {
            Log.i(TAG,"Ok :"+response);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, ex.toString());
        }
    };
}
