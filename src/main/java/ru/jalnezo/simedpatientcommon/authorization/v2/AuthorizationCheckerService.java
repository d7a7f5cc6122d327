/*
 * Polls a clinic for the outcome of authorization requests, one background thread per ActionGUID,
 * tracked in a concurrent map that the start path and the threads both change. onStartCommand only
 * starts threads; each thread sleeps, posts, and acts on the answer until the clinic decides, the
 * server drops the request or the service is destroyed. It then removes its own entry and stops
 * the service once the map is empty. Results go to the database first (saveBarcode, saveState) and
 * only then out as broadcasts, so receivers that re-read the rows see the new state.
 */
package ru.jalnezo.simedpatientcommon.authorization.v2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

/**
 * Waits for the clinic to identify a patient (api.md §1.13–1.15). Started with the extras that
 * AuthorizationHttpInteractor.getServiceCheckerInitializationData builds (ACTION_GUID, ACTION_URL,
 * CHECK_URL, ACTION_DELAY, ACTION_CLINIC_ID, ACTION_PATIENT_ID, ACTION_PHONE) it checks that one
 * request; started without them it checks every unfinished request stored in the database.
 * Every ACTION_DELAY milliseconds it posts {GUID} to ACTION_URL; the answer's message is stored in
 * the request's row and broadcast as MESSAGE; once the clinic has decided, the row is marked
 * finished, a successful answer's barcode is stored as the patient's card in the clinic, and FINISH
 * (true only on success) is broadcast to AUTHORIZATION_RESULT_ACTION + patient id, and after a success
 * UserDataViewModel.UPDATE_UI_BROADCAST. The service
 * stops itself when no request is left.
 */
public class AuthorizationCheckerService extends Service {
    private static final String TAG = "AuthorizationChecker";

    /** Action of the result broadcast; the patient id is appended (ClinicWaitingAuthenticationFragment). */
    public static final String AUTHORIZATION_RESULT_ACTION =
            "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR";

    /**
     * Extra keys shared with the intent builder; every value is read as a string, so the delay and
     * the ids travel as text.
     */
    public static final String ACTION_GUID = "ACTION_GUID";
    public static final String ACTION_URL = "ACTION_URL";
    public static final String CHECK_URL = "CHECK_URL";
    public static final String ACTION_DELAY = "ACTION_DELAY";
    public static final String ACTION_CLINIC_ID = "ACTION_CLINIC_ID";
    public static final String ACTION_PATIENT_ID = "ACTION_PATIENT_ID";
    public static final String ACTION_PHONE = "ACTION_PHONE";

    /**
     * Milliseconds between polls when ACTION_DELAY is missing or not a number.
     */
    private static final long DEFAULT_DELAY = 5000;
    /**
     * The keys copied from a start intent; a key absent from the intent maps to null, which
     * startChecker and check treat as missing.
     */
    private static final String[] KEYS = {ACTION_GUID, ACTION_URL, CHECK_URL, ACTION_DELAY,
            ACTION_CLINIC_ID, ACTION_PATIENT_ID, ACTION_PHONE};

    /** Answer of the check_authorization_api endpoint. */
    public static class CheckAuthorizationResponse {
        public String GUID;
        public boolean isFinished;
        public boolean isSuccess;
        public String message;
        public String barcode;
    }

    /**
     * Keyed by GUID, so one request never gets two pollers; concurrent because threads remove
     * themselves while onStartCommand adds.
     */
    private final Map<String, Thread> mCheckers = new ConcurrentHashMap<>();
    /**
     * volatile so the polling threads see the flag set by onDestroy without locking.
     */
    private volatile boolean mDestroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent carrying ACTION_GUID starts one new request; a null intent or one without the
        // key rescans the stored unfinished requests.
        if (intent != null && intent.hasExtra(ACTION_GUID)) {
            Map<String, String> params = new HashMap<>();
            for (String key : KEYS) {
                params.put(key, intent.getStringExtra(key));
            }
            startChecker(params);
        } else {
            for (AuthenticationDataModel model : AuthorizationDBInteractor.getNotFinishedAuthentications(this)) {
                // Rows without a GUID are skipped, as there is nothing to post for them.
                if (!TextUtils.isEmpty(model.actionGUID)) {
                    startChecker(AuthorizationHttpInteractor.getServiceCheckerInitializationData(this, model));
                }
            }
        }
        if (mCheckers.isEmpty()) {
            // stopSelf(startId) takes effect only if no later start has arrived, so an empty
            // rescan cannot cancel a newer start.
            stopSelf(startId);
        }
        // The system does not recreate the service after the process dies;
        // ClinicAuthorizationWaiting restarts it when it finds a waiting request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before the interrupts, so a thread woken from sleep or returning from the network
        // sees it and exits without saving.
        mDestroyed = true;
        for (Thread thread : mCheckers.values()) {
            thread.interrupt();
        }
        mCheckers.clear();
        super.onDestroy();
    }

    private void startChecker(final Map<String, String> params) {
        final String guid = params.get(ACTION_GUID);
        // Both GUID and URL are required, and a GUID already in the map is ignored, so repeated
        // starts for one request create no duplicate pollers.
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(params.get(ACTION_URL)) || mCheckers.containsKey(guid)) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    check(params);
                } finally {
                    mCheckers.remove(guid);
                    if (mCheckers.isEmpty() && !mDestroyed) {
                        stopSelf();
                    }
                }
            }
        }, TAG + " " + guid);
        // Put before start, so the thread's finally always finds its own entry to remove.
        mCheckers.put(guid, thread);
        thread.start();
    }

    private void check(Map<String, String> params) {
        String guid = params.get(ACTION_GUID);
        String url = params.get(ACTION_URL);
        // Missing or malformed ids fall back to 0 and the delay to DEFAULT_DELAY; a null extra is
        // handled by the parsers' catch.
        int clinicId = parseInt(params.get(ACTION_CLINIC_ID), 0);
        int patientId = parseInt(params.get(ACTION_PATIENT_ID), 0);
        long delay = parseLong(params.get(ACTION_DELAY), DEFAULT_DELAY);
        String lastMessage = null;

        SLogger.i(TAG, guid + " Запущена проверка авторизации в клинике " + clinicId + " пациента " + patientId);
        while (!mDestroyed) {
            try {
                // Every post, the first included, comes one delay after the previous step; the
                // interrupt from onDestroy ends the thread here.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            ClientGUID request = new ClientGUID();
            request.GUID = guid;
            HttpHelper<CheckAuthorizationResponse> helper = new HttpHelper<>();
            ResponseModel<CheckAuthorizationResponse> response = helper.SendPost(url, request, CheckAuthorizationResponse.class);
            // Re-checked after the blocking post, so a destroyed service neither saves nor
            // broadcasts a late answer.
            if (mDestroyed) {
                return;
            }
            CheckAuthorizationResponse result = response.data;
            if (result == null) {
                // The server no longer knows the request: it is over, without success.
                if (response.statusCode == 404 || response.statusCode == 410) {
                    String message = "Запрос на авторизацию не найден. Повторите авторизацию.";
                    saveState(guid, clinicId, patientId, true, false, message);
                    sendResult(patientId, message, false);
                    return;
                }
                // Network or server error: try again after the delay.
                continue;
            }
            String message = result.message == null ? "" : result.message;
            if (!result.isFinished) {
                // Only a new, non-empty message is saved and broadcast. Example: answers A, A, B,
                // B give two broadcasts, A then B.
                if (!message.equals(lastMessage) && !message.isEmpty()) {
                    saveState(guid, clinicId, patientId, false, false, message);
                    sendResult(patientId, message, false);
                }
                lastMessage = message;
                continue;
            }
            if (result.isSuccess) {
                // The card is written before the row is marked finished and broadcast, so a
                // receiver re-reading the database after the broadcast finds it.
                saveBarcode(clinicId, patientId, result.barcode);
            }
            saveState(guid, clinicId, patientId, true, result.isSuccess, message);
            SLogger.i(TAG, guid + " Авторизация завершена. Успешно: " + result.isSuccess);
            sendResult(patientId, message, result.isSuccess);
            return;
        }
    }

    /**
     * Stores the flags and the message in the request's row. DBHelper changes only the flags of a
     * row, so the rows of the clinic and patient are written anew with this row's message.
     */
    private void saveState(String guid, int clinicId, int patientId, boolean isFinished, boolean isSuccess, String message) {
        DBHelper db = new DBHelper(this);
        // Copied because the rows are written back from this list after the table rows are
        // deleted.
        List<AuthenticationDataModel> rows = new ArrayList<>(db.ReadAuthenticationInformationAt(clinicId, patientId));
        boolean found = false;
        for (AuthenticationDataModel row : rows) {
            if (guid.equals(row.actionGUID)) {
                found = true;
                row.isFinished = isFinished;
                row.isSuccess = isSuccess;
                row.message = message;
            }
        }
        // A GUID not among this pair's rows, for example when the ids defaulted to 0, is updated
        // by GUID alone, and its message is not stored.
        if (!found) {
            db.EditAuthenticationInformationAt(guid, isFinished, isSuccess);
            return;
        }
        // All rows of the pair are deleted, then added back in the order they were read, carrying
        // the updated flags and message.
        db.DeleteAuthenticationInformation(clinicId, patientId);
        for (AuthenticationDataModel row : rows) {
            db.AddAuthenticationInformation(row.source, row.patientId, row.clinicId, row.phone,
                    row.isFinished, row.isSuccess, row.actionGUID, row.message);
        }
    }

    /**
     * The barcode becomes the patient's card in the clinic (Clinic_Patient row), and the user
     * manager reloads its users so the card is seen at once.
     */
    private void saveBarcode(int clinicId, int patientId, String barcode) {
        if (TextUtils.isEmpty(barcode)) {
            return;
        }
        DBHelper db = new DBHelper(this);
        UserDataModel user = db.ReadPatient(patientId);
        if (user == null) {
            SLogger.w(TAG, "Нет пациента " + patientId + " для карты " + barcode);
            return;
        }
        // Cards for other clinics are kept and null entries dropped; an existing card for this
        // clinic is replaced by the new one.
        List<Clinic_PatientDataModel> clinics = new ArrayList<>();
        if (user.Clinics != null) {
            for (Clinic_PatientDataModel clinic : user.Clinics) {
                if (clinic != null && clinic.ClinicId != clinicId) {
                    clinics.add(clinic);
                }
            }
        }
        Clinic_PatientDataModel card = new Clinic_PatientDataModel();
        card.ClinicId = clinicId;
        card.PatientId = patientId;
        card.Barcode = barcode;
        clinics.add(card);
        user.setClinics(clinics);
        user.IsAuthorized = true;
        db.EditPatient(user);
        try {
            // A failed reload is only logged; the card is already in the database.
            UserDataManager.getInstance(getApplicationContext()).LoadFromDB();
        } catch (Exception e) {
            SLogger.w(TAG, "Не удалось перечитать пользователей: " + e.getMessage());
        }
    }

    private void sendResult(int patientId, String message, boolean finish) {
        // The patient-id suffix matches the filter registered by ClinicAuthorizationWaiting, so
        // only the screen for this patient reacts.
        Intent intent = new Intent(AUTHORIZATION_RESULT_ACTION + patientId);
        // setPackage limits delivery to this application.
        intent.setPackage(getPackageName());
        intent.putExtra("MESSAGE", message);
        intent.putExtra("FINISH", finish);
        sendBroadcast(intent);
        // A new card: the patients' lists (UserDataViewModel) reload their patients.
        if (finish) {
            sendBroadcast(new Intent(UserDataViewModel.UPDATE_UI_BROADCAST).setPackage(getPackageName()));
        }
    }

    /**
     * The catch covers both NumberFormatException and the NullPointerException of a null value.
     * Example: " 15 " gives 15, while "abc" or null gives the default.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
