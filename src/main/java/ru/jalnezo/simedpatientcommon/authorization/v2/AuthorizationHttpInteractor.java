/*
 * Talks to the authorization server over HTTP and links its answers to the local authentication
 * records and to AuthorizationCheckerService. sendAuthorizationRequest posts a registration
 * request and hands the parsed response to the caller's listener. The two
 * getServiceCheckerInitializationData overloads build the string map that the checker service is
 * started with. checkActualityAuthorizationInformation asks the server whether one stored
 * registration is still current; its result callback starts or stops the service and updates the
 * record, then forwards the result. Every URL is the server base from DataPathDefault plus a path
 * from string resources.
 */
package ru.jalnezo.simedpatientcommon.authorization.v2;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel;
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class AuthorizationHttpInteractor {

    /**
     * Log tag for the service and database messages written in the result callback below.
     */
    public static String TAG = "AuthHttpInteractor";

    public static void sendAuthorizationRequest(final Context context,
                                                final RegistrationRequestModel regModel,
                                                OnAsynchronousProcessingChangesListener<RegistrationResponseModel> delegate) {


        String regApi = DataPathDefault.getServerAuthorizationUrl(context) +
                context.getString(R.string.registration_api);

        HttpAsyncHelper<RegistrationResponseModel> helper =
                new HttpAsyncHelper<>(regApi, delegate);
        // Passes regModel to HttpAsyncHelper.post with RegistrationResponseModel as the expected
        // reply type. The outcome reaches the caller only through delegate, since this method
        // returns nothing.
        helper.post(regModel, RegistrationResponseModel.class);
    }

    /**
     * Builds the checker parameters right after a registration request: the GUID comes from the
     * server response, and clinic, patient and phone come from the request, so Patient must not be
     * null. The delay is kept as the raw resource string. Ids become decimal text by
     * concatenation, so ClinicId 12 gives "12".
     */
    public static Map<String, String> getServiceCheckerInitializationData(Context context, RegistrationRequestModel registrationRequestModel, RegistrationResponseModel responseModel) {
        String checkDelay = context.getResources().getString(R.string.comm_service_sending_delay);
        String checkActualityURL = DataPathDefault.getServerAuthorizationUrl(context) +
                context.getResources().getString(R.string.check_authorization_api);
        String checkStateURL = DataPathDefault.getServerAuthorizationUrl(context) +
                context.getResources().getString(R.string.current_registration_api);
        Map<String, String> serviceParams = new HashMap<>();
        serviceParams.put("ACTION_GUID", responseModel.ActionGUID);
        serviceParams.put("ACTION_URL", checkActualityURL);
        serviceParams.put("CHECK_URL", checkStateURL);
        serviceParams.put("ACTION_DELAY", checkDelay);
        serviceParams.put("ACTION_CLINIC_ID", "" + registrationRequestModel.ClinicId);
        serviceParams.put("ACTION_PATIENT_ID", "" + registrationRequestModel.Patient.PatientId);
        serviceParams.put("ACTION_PHONE", registrationRequestModel.Patient.Phone);

        return serviceParams;
    }

    /**
     * Uses the same keys as the overload above but fills them from a stored
     * AuthenticationDataModel, so a registration read back from the database restarts the checker
     * with identical settings.
     */
    public static Map<String, String> getServiceCheckerInitializationData(Context context, AuthenticationDataModel model) {
        String checkDelay = context.getResources().getString(R.string.comm_service_sending_delay);
        String checkActualityURL = DataPathDefault.getServerAuthorizationUrl(context) +
                context.getResources().getString(R.string.check_authorization_api);
        String checkStateURL = DataPathDefault.getServerAuthorizationUrl(context) +
                context.getResources().getString(R.string.current_registration_api);
        Map<String, String> serviceParams = new HashMap<>();
        serviceParams.put("ACTION_GUID", model.actionGUID);
        serviceParams.put("ACTION_URL", checkActualityURL);
        serviceParams.put("CHECK_URL", checkStateURL);
        serviceParams.put("ACTION_DELAY", checkDelay);
        serviceParams.put("ACTION_CLINIC_ID", "" + model.clinicId);
        serviceParams.put("ACTION_PATIENT_ID", "" + model.patientId);
        serviceParams.put("ACTION_PHONE", model.phone);
        return serviceParams;
    }

    /**
     * Posts the record's actionGUID to the current-registration endpoint and reacts to the integer
     * result. Only the first flag passed to EditAuthenticationInformationAt differs between
     * branches; the log texts describe true as finished and false as not finished.
     */
    public static void checkActualityAuthorizationInformation(final Context context,
                                                              final OnAsynchronousProcessingChangesListener<Integer> onAsynchronousProcessingChangesListener,
                                                              final AuthenticationDataModel auth) {
        ClientGUID clientGUID = new ClientGUID();
        clientGUID.GUID = auth.actionGUID;
        String sourceURL = DataPathDefault.getServerAuthorizationUrl(context)
                + context.getResources().getString(R.string.current_registration_api);
        // The wrapper passes each callback through to the caller's listener when one was given,
        // and adds database and service handling only in onPostExecute.
        HttpAsyncHelper<Integer> helper = new HttpAsyncHelper<>(sourceURL,
                new OnAsynchronousProcessingChangesListener<Integer>() {
                    @Override
                    public void onPreExecute() {
                        if (onAsynchronousProcessingChangesListener != null) {
                            onAsynchronousProcessingChangesListener.onPreExecute();
                        }
                    }

                    @Override
                    public void doInBackground() {
                        if (onAsynchronousProcessingChangesListener != null) {
                            onAsynchronousProcessingChangesListener.doInBackground();
                        }
                    }

                    @Override
                    public void onPostExecute(Integer integer) {
                        // The check is per service class, not per GUID, so a checker already
                        // running for another record also counts as started here.
                        boolean isServiceStarted = ServiceHelper.ServiceIsStarted(context, AuthorizationCheckerService.class);
                        DBHelper dbHelper = new DBHelper(context);

                        // A null result or any code other than HTTP 200, such as 404, closes this
                        // registration. A running checker is stopped, and the record is flagged
                        // finished in both cases.
                        if (integer == null || integer != HttpURLConnection.HTTP_OK) {
                            if (isServiceStarted) {
                                ServiceHelper.StopService(context, AuthorizationCheckerService.class);
                                dbHelper.EditAuthenticationInformationAt(auth.actionGUID, true, false);
                                SLogger.i(TAG, auth.actionGUID + " Сервис остановлен");
                            } else {
                                dbHelper.EditAuthenticationInformationAt(auth.actionGUID, true, false);
                                SLogger.i(TAG, auth.actionGUID + " Запись о регистрации в БД помечена, как завершенная");
                            }
                        } else {
                            // HTTP 200 keeps the registration open. The checker is started with
                            // parameters from this record unless one is already running, and the
                            // record is flagged unfinished either way.
                            if (!isServiceStarted) {
                                Map<String, String> params = getServiceCheckerInitializationData(context, auth);
                                ServiceHelper.StartService(context, AuthorizationCheckerService.class, params);
                                dbHelper.EditAuthenticationInformationAt(auth.actionGUID, false, false);
                                SLogger.i(TAG, auth.actionGUID + " Выполнен запуск сервиса. Идёт проверка окончания авторизации");
                            } else {
                                dbHelper.EditAuthenticationInformationAt(auth.actionGUID, false, false);
                                SLogger.i(TAG, auth.actionGUID + " Сервис уже запущен. Информация об авторизации помечена как незавершенная");
                            }
                        }

                        // The caller is notified only after the database and service state are
                        // updated, so its handler can reread the records.
                        if (onAsynchronousProcessingChangesListener != null) {
                            onAsynchronousProcessingChangesListener.onPostExecute(integer);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        if (onAsynchronousProcessingChangesListener != null) {
                            onAsynchronousProcessingChangesListener.onCancelled();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (onAsynchronousProcessingChangesListener != null) {
                            onAsynchronousProcessingChangesListener.onError(e);
                        }
                    }
                });
        helper.post(clientGUID, Integer.class);
    }
}
