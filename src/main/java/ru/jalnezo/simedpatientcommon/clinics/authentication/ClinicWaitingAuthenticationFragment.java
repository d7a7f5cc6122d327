/*
 * Screen shown while a patient's authorization with one clinic is pending. It reads the clinic and
 * patient ids from its arguments and classifies the stored authentication rows for that pair.
 * Depending on the result, it sends a new authorization request (then hands the response to a
 * background checker service), passes success up the chain manager, or shows the
 * finished-but-unsuccessful state with two removal buttons. A broadcast receiver lives from
 * onCreateView to onDestroyView on an action keyed by patient id; each broadcast reloads the
 * message from the database, and a FINISH flag completes the chain step. The database helper
 * created in initData is used by every later read and delete, so those run only after
 * onCreateView.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationBroadcastReceiver;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationDBInteractor;
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationHttpInteractor;
import ru.jalnezo.simedpatientcommon.authorization.v2.ClinicAuthorizer;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.IChainManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationRequestModel;
import ru.jalnezo.simedpatientcommon.core.entities.RegistrationResponseModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper;
import ru.jalnezo.simedpatientcommon.log.AddToLogAsync;

/**
 * Acts both as the presenter's view, receiving registration callbacks, and as one element of a
 * chain driven by the host, which must implement IChainManager.
 */
public class ClinicWaitingAuthenticationFragment extends Fragment implements ClinicAuthenticationPresenter.IClinicAuthenticationView,
        IChainManager.IChainElement {

    private static final String ARG_CLINIC_ID = "arg_clinicId";
    private static final String ARG_PATIENT_ID = "arg_patient_id";
    private int mClinicId;
    /**
     * Starts at -1 so that a fragment created without arguments fails the check in initData;
     * onCreate replaces it with the argument value when a bundle is present.
     */
    private int mPatientId = -1;

    private IChainManager mChainManager;
    /**
     * Key sent to the chain manager with the value "True" only when the phone-and-profile removal
     * button ends this step.
     */
    public static final String ARG_ON_START = "on_start";

    private Button btnRemoveProfile;
    private Button btnRemovePhoneAndProfile;
    private TextView tvDetailProblemInfo;
    private TextView tvTitleMessage;
    private ProgressBar pbRegistration;
    private TextView tvMessage;

    private DBHelper db;

    /**
     * One receiver instance per fragment, so registering in onCreateView and unregistering in
     * onDestroyView always refer to the same object.
     */
    private final AuthorizationBroadcastReceiver receiver = new AuthorizationBroadcastReceiver();
    private final static String TAG = "ClinicWaitingAuthenticationFragment";

    /**
     * Both ids are stored in the argument bundle, so onCreate can read them back when the fragment
     * is recreated.
     */
    public static ClinicWaitingAuthenticationFragment newInstance(int clinicId, int patientId) {
        ClinicWaitingAuthenticationFragment fragment = new ClinicWaitingAuthenticationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_PATIENT_ID, patientId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            mPatientId = getArguments().getInt(ARG_PATIENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinic_waiting_authentication, container, false);
        // initUI must run before initData: it finds the views that initData and initState write
        // to, and it sets mChainManager, which a success code of 1 needs immediately.
        initUI(view);
        initData(view);
        // Registered after the initial state is drawn, so a broadcast can only refresh views that
        // already exist.
        registerBroadcastReceiver();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a recreated view does not leave a second
        // registration on the activity.
        unregisterBroadcastReceiver();
    }

    private void settingListener() {
        // Fails view creation with a RuntimeException if the host context does not implement
        // IChainManager, because both buttons and successfulCompletion report through it.
        if (requireContext() instanceof IChainManager) {
            mChainManager = (IChainManager) getContext();
        } else {
            throw new RuntimeException(requireContext() + " must implement IChainManager");
        }
    }

    private void initUI(View view) {
        settingListener();
        tvMessage = view.findViewById(R.id.message);
        tvDetailProblemInfo = view.findViewById(R.id.detailProblemInfo);
        tvTitleMessage = view.findViewById(R.id.title_message);
        btnRemoveProfile = view.findViewById(R.id.btn_remove_profile);
        btnRemovePhoneAndProfile = view.findViewById(R.id.btn_remove_phone);
        pbRegistration = view.findViewById(R.id.comm_registration_progress_bar);
        // The progress bar stays visible until a stored message, a finished state or a broadcast
        // hides it.
        pbRegistration.setVisibility(View.VISIBLE);

        btnRemoveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checker service is stopped before the local data is deleted. The step then
                // ends with null data, so the chain receives no ARG_ON_START flag.
                ServiceHelper.StopService(getContext(), AuthorizationCheckerService.class);
                removeProfile();
                mChainManager.onSuccessfulCompletion(TAG, null);
            }
        });
        btnRemovePhoneAndProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServiceHelper.StopService(getContext(), AuthorizationCheckerService.class);
                removeUserAndPhone();
                HashMap<String, String> data = new HashMap<>();
                data.put(ARG_ON_START, "True");
                mChainManager.onSuccessfulCompletion(TAG, data);
            }
        });
        // The detail text and both removal buttons stay hidden until updateStartMessage(true) runs
        // or a finished, unsuccessful row arrives through a broadcast.
        tvDetailProblemInfo.setVisibility(View.INVISIBLE);
        btnRemoveProfile.setVisibility(View.INVISIBLE);
        btnRemovePhoneAndProfile.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only stops the checker service if it is running; the listener's onPostExecute starts it
     * again once the authorization request returns a response.
     */
    private void restartService() {
        final Context context = getContext();
        if (ServiceHelper.ServiceIsStarted(context, AuthorizationCheckerService.class)) {
            ServiceHelper.StopService(context, AuthorizationCheckerService.class);
        }
    }

    private void initData(View view) {
        AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG + "initData 183",
                "clinicId" + "-" + mClinicId + " " + "patientId" + "-" + mPatientId);
        // A negative patient id, such as the default -1 when no arguments were given, stops the
        // screen with a RuntimeException before any database access.
        if (mPatientId < 0) {
            throw new RuntimeException(TAG + " patinetId = " + mPatientId);
        }
        // The clinic may be missing locally, in which case the {CLINIC_NAME} placeholder in the
        // title is left as it is.
        ClinicDataModel clinic = ApplicationDataManager.getInstance(view.getContext())
                .getClinicManager().getLocalClinic(mClinicId);
        // Created before initState, because classification and message updates both read
        // authentication rows through this helper.
        db = new DBHelper(requireContext());
        AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG  + " " + "initData 196",
                "Clinic" + clinic);
        if (clinic != null)  {
            tvTitleMessage.setText(tvTitleMessage.getText().toString().replace("{CLINIC_NAME}", clinic.getName()));
        }

        initState();

    }

    private void initState() {
        // Codes come from onlyFinishedAuthorizationAndNotEmpty: 0 means no row for this clinic and
        // patient and no barcode link, 1 success, 2 started but not finished, 3 finished without success.
        int onlyFinishedAndNotEmpty = onlyFinishedAuthorizationAndNotEmpty(mClinicId, mPatientId);
        AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG + " " + "initData 184",
                " onlyFinishedAndNotEmpty " + onlyFinishedAndNotEmpty);
        // The request model is built once and shared by code 0 and code 2, which both send it
        // through ClinicAuthorizer with a listener tied to the same model.
        RegistrationRequestModel model = ClinicAuthenticationPresenter.getRegistrationRequestModel(this, mClinicId);
        ClinicAuthorizer authorizer = new ClinicAuthorizer(getContext());
        // Code 0 stops any running checker first, so only the service started from the new
        // response keeps polling. updateStartMessage(false) then shows whatever stored messages
        // exist for this pair.
        if (onlyFinishedAndNotEmpty == 0) {
            restartService();
            OnSimpleProcessingChangesListener<RegistrationResponseModel> listener = initListener(model);
            authorizer.startUserAuthorization(model, listener);
            AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG+ " " + "initData 195",
                    " Model  " + model);
            updateStartMessage(false);
        } else if (onlyFinishedAndNotEmpty == 1) {
            // Already authorized: the step completes at once, and no request or service start
            // happens.
            successfulCompletion(TAG, null);
        } else if(onlyFinishedAndNotEmpty == 2) {
            // Code 2 redraws the stored messages before resending the request; unlike code 0, it
            // does not stop a running checker service.
            updateStartMessage(false);
            OnSimpleProcessingChangesListener<RegistrationResponseModel> listener = initListener(model);
            authorizer.startUserAuthorization(model, listener);
        } else  if (onlyFinishedAndNotEmpty == 3) {
            // Code 3 sends nothing and only shows the finished text together with the removal
            // buttons.
            updateStartMessage(true);
        } else if (onlyFinishedAndNotEmpty == -1) {
            throw new RuntimeException("onlyFinishedAndNotEmpty -1");
        }
    }

    /**
     * Every callback first checks getContext(), because the request can finish after the fragment
     * is detached; then nothing is stored or shown.
     */
    private OnSimpleProcessingChangesListener<RegistrationResponseModel> initListener(final RegistrationRequestModel model) {
        OnSimpleProcessingChangesListener<RegistrationResponseModel> listener = new OnSimpleProcessingChangesListener<RegistrationResponseModel>() {
            @Override
            public void onPostExecute(RegistrationResponseModel result) {
                if (getContext() == null) {
                    return;
                }
                if (result == null) {
                    setMessageOnMainThread(requireContext(), "Не удалось отправить запрос на авторизацию. Зайдите в приложение позднее");
                    return;
                }
                // The new row is keyed by the response's ActionGUID and by the patient, clinic and
                // phone from the request model. The service started below is configured from the
                // same model and response.
                AuthorizationDBInteractor.addNewAuthenticationInformation(
                        requireContext(),
                        "AuthorizationCheckerService",
                        result.ActionGUID,
                        model.Patient.PatientId,
                        model.ClinicId,
                        model.Patient.Phone);
                Map<String, String> initData = AuthorizationHttpInteractor
                        .getServiceCheckerInitializationData(requireContext(), model, result);
                AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG + " iinitListener 220",
                        " RegistrationResponseModel" + "  " + result);
                ServiceHelper.StartService(requireContext(), AuthorizationCheckerService.class, initData);
            }

            @Override
            public void onCancelled() {
                if (getContext() == null) return;
                setMessageOnMainThread(requireContext(), "Не удалось отправить запрос на авторизацию. Зайдите в приложение позднее");
                AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG  + " " + "onCancelled 230",
                        "Не удалось отправить запрос на авторизацию. Зайдите в приложение позднее");
            }

            @Override
            public void onError(Exception e) {
                if (getContext() == null) return;
                setMessageOnMainThread(requireContext(), "Не удалось отправить запрос на авторизацию. Зайдите в приложение позднее. \n" + e.getLocalizedMessage());
                AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG  + " " + "onError 237",
                        " RegistrationResponseModel" + "  " + e.getLocalizedMessage());
            }
        };
        return listener;
    }

    /**
     * Callbacks may arrive off the main thread, so the view update is posted to the main looper.
     * The context is rechecked inside the runnable because the fragment can detach between the
     * post and the run.
     */
    private void setMessageOnMainThread(final Context context, final String message) {
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) return;
                AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG  + " " + "setMessageOnMainThread 247",
                        " message " + message);
                ToastMaster.Message(context, message);
                tvMessage.setText(message);
            }
        });
    }

    /**
     * @return -1 error
     *          0 если пусто, то отправить запрос
     *          1 end
     *          2 запись есть, но авторизация не завершена
     *          3 только isFinished
     */
    private int onlyFinishedAuthorizationAndNotEmpty(int clinicId, int patientId) {
        // The first row matching both ids decides the result, and isSuccess is tested before
        // isFinished. For example, a row with clinicId 5, patientId 7, isSuccess false and
        // isFinished true returns 3 when called with (5, 7).
        List<AuthenticationDataModel> list = db.ReadAllAuthenticationData();

//        если пусто, то отправить запрос
        if (list.size() == 0) {
            // An empty table returns 0 without looking at the clinic-patient links, so a new
            // request is always sent in that case.
            return 0;
        }
        for (AuthenticationDataModel aModel : list) {
            if (clinicId == aModel.clinicId
                    && patientId == aModel.patientId) {
                if (aModel.isSuccess) {
                    return 1;
                } else if (aModel.isFinished) {
                    return 3;
                } else {
                    return 2;
                }
            }
        }
        // Reached only when the table has rows but none for this pair. A link with a non-empty
        // barcode counts as finished (1); otherwise 0, so a new request is sent.
        List<Clinic_PatientDataModel> pModel = db.ReadClinic_Patients(clinicId);
        for (Clinic_PatientDataModel aModel : pModel) {
            if (aModel.PatientId == patientId && !aModel.Barcode.equals("")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Joins the rows' string forms, each preceded by a space, for the log entry; an empty list
     * gives an empty string.
     */
    private String arrayToStr(List<AuthenticationDataModel> list) {
        StringBuilder str = new StringBuilder();
        for (AuthenticationDataModel model : list) {
            str.append(" ");
            str.append(model);
        }
        return str.toString();
    }

    /**
     * Collects the non-empty messages of rows matching this clinic and patient, each followed by a
     * newline. For example, two matching rows with messages "A" and "B" give "A\nB\n", and the
     * progress bar is hidden.
     */
    private void updateStartMessage(boolean isFinish) {
        List<AuthenticationDataModel> list = db.ReadAllAuthenticationData();

        AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG  + " " + "updateStartMessage 281",
                " isFinish - " + isFinish +
                        " listAuth " + arrayToStr(list)
        );

        StringBuilder str = new StringBuilder();

        if (list.size() > 0) {
            for (AuthenticationDataModel aModel : list) {
                if (!TextUtils.isEmpty(aModel.message) && mClinicId == aModel.clinicId &&  mPatientId == aModel.patientId) {
                    str.append(aModel.message).append("\n");
                    pbRegistration.setVisibility(View.GONE);
                }
            }
        }
        // The finished branch prefixes a fixed text and reveals both removal buttons. Otherwise
        // only the collected text is shown, and the detail hint appears only when that text is
        // non-empty.
        if (isFinish) {
            tvMessage.setText("Процесс авторизации завершен. \n" + str);
            tvDetailProblemInfo.setVisibility(View.GONE);
            btnRemoveProfile.setVisibility(View.VISIBLE);
            btnRemovePhoneAndProfile.setVisibility(View.VISIBLE);
            pbRegistration.setVisibility(View.GONE);
        } else {
            tvMessage.setText(str.toString());
            if (str.length() > 0) {
                tvDetailProblemInfo.setVisibility(View.VISIBLE);
            }
        }
    }



    /**
     * Removes the device account registered under the given phone through AccountUtils.
     */
    private void removePhone(String phone) {
        AccountUtils accountUtils = AccountUtils.getInstance(getContext());
        accountUtils.removeUserAccount(phone);
    }

    /**
     * Works on the current user, not mPatientId. It returns null and deletes nothing when no user
     * is signed in. Otherwise it deletes that user's patient data and this clinic's authentication
     * row, and returns the user so the caller can also remove the phone account.
     */
    private UserDataModel removeProfile() {
        UserDataManager userManager = UserDataManager.getInstance(getContext());
        UserDataModel user = userManager.getCurrentUser();
        if (user == null) {
            return null;
        }
        int patientId = user.PatientId;
        userManager.removeAccount();
        db.DeletePatientData(patientId);
        db.DeleteAuthenticationInformation(mClinicId, patientId);
        return user;
    }

    private void removeUserAndPhone() {
        UserDataModel user = removeProfile();
        // The phone account is removed only when a profile was actually removed, because the phone
        // comes from the returned user.
        if (user != null) {
            removePhone(user.Phone);
        }
    }

    /**
     * FINISH counts as false when the key is absent. The message is refreshed from the database
     * before the step completes, so the final text is shown even when the chain moves on.
     */
    AuthorizationBroadcastReceiver.OnReceive onAuthorizationReceive = new AuthorizationBroadcastReceiver.OnReceive() {
        @Override
        public void onReceive(final Bundle data) {
            boolean finish = false;
            if (data.containsKey("FINISH")) {
                finish = data.getBoolean("FINISH");
            }
            AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING, TAG  + " " + "onAuthorizationReceive",
                    "finished - " + finish);
            updateTextViewMessageAtDbAuthorizationInformation();
            if (finish) {
                successfulCompletion(TAG, null);
            }
        }
    };

    public void registerBroadcastReceiver() {
        // The action is suffixed with the patient id, so this fragment only hears results for its
        // own patient. RECEIVER_NOT_EXPORTED keeps broadcasts from other applications out.
        String action = "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR" + mPatientId;
        SLogger.d(TAG, "register" + action);
        // The listener is attached before registration and detached before unregistration, so the
        // receiver never calls back into a fragment whose view is gone.
        receiver.setListener(onAuthorizationReceive);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ToastMaster.Debug(getContext(), "Приёмник включен");
        AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING,
                TAG + " registerBroadcastReceiver 337",
                "Приёмник включен" + " action " + action);
    }

    public void unregisterBroadcastReceiver() {
        receiver.removeListener();
        // Unregisters from the activity, matching the getActivity() context used in
        // registerBroadcastReceiver.
        getActivity().unregisterReceiver(receiver);
        ToastMaster.Debug(getContext(), "Приёмник выключён");
        AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING,
                TAG + " unregisterBroadcastReceiver 345",
                "Приёмник выключен");
    }
//region interface

    @Override
    public void onRegistrationRequestComplete(RegistrationResponseModel registrationResponse) {
        // A completed registration is stored as a new authentication row that is neither
        // successful nor finished, with an empty message, so later classification treats it as
        // code 2.
        if (registrationResponse != null) {
            db.AddAuthenticationInformation("Registration",
                    registrationResponse.patientId,
                    registrationResponse.clinicId,
                    registrationResponse.phone,
                    false,
                    false,
                    registrationResponse.ActionGUID,
                    "");
            AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING,
                    TAG + " " + "onRegistrationRequestComplete 354",
                    "Регистрация завершена. Добавление сведений о регистрации в базу данных. registrationResponse = " + registrationResponse);
        }
    }

    @Override
    public void setRegistrationError(String s) {

    }



    // endregion

    private String getHash(HashMap<String, String> data) {
        // Formats each entry as a "key : value" line for logging; null data gives an empty string.
        StringBuilder s = new StringBuilder();
        if (data != null) {
            for (String key: data.keySet()) {
                s.append(key).append(" : ").append(data.get(key)).append("\n");
            }
        }
        return s.toString();
    }

    @Override
    public void successfulCompletion(String tag, HashMap<String, String> data) {
        // Forwards only once initUI has set mChainManager; before that, the completion is dropped
        // without a log entry.
        if (mChainManager != null) {
            AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING,
                    TAG + "successfulCompletion 374",
                    "tag " + tag + " " + "successfulCompletion" + getHash(data));
            mChainManager.onSuccessfulCompletion(tag, data);
        }
    }

    @Override
    public void failedCompleteon(String tag, String s) {
        // Same guard as successfulCompletion: the failure is logged and forwarded only when a
        // chain manager is attached.
        if (mChainManager != null) {
            AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING,
                    TAG + " " + "failedCompleteon 383",
                    "tag " + tag);
            mChainManager.onFailedCompleteon(tag, s);
        }
    }

    private void updateTextViewMessageAtDbAuthorizationInformation() {
        // Hidden unconditionally, since any broadcast means the checker service has written fresh
        // information.
        pbRegistration.setVisibility(View.GONE);
        AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING,
                TAG + " " + "updateTextViewMessageAtDbAuthorizationInformation",
                "");
        List<AuthenticationDataModel> list = db.ReadAllAuthenticationData();
        for (AuthenticationDataModel aModel : list) {
            if (aModel.clinicId != mClinicId || aModel.patientId != mPatientId) {
                continue;
            }
            // Every matching row overwrites the text, so the last matching row's message is the
            // one shown.
            tvMessage.setText(aModel.message);
            // Only a finished, unsuccessful row reveals the removal buttons; success is handled by
            // the broadcast's FINISH flag, not here.
            if (!aModel.isSuccess && aModel.isFinished) {
                    AddToLogAsync.addToLog(requireContext(), AddToLogAsync.WARNING,
                            TAG + " " + "updateTextViewMessageAtDbAuthorizationInformation",
                            aModel.toString());
                    tvDetailProblemInfo.setVisibility(View.VISIBLE);
                    btnRemoveProfile.setVisibility(View.VISIBLE);
                    btnRemovePhoneAndProfile.setVisibility(View.VISIBLE);
                    pbRegistration.setVisibility(View.GONE);
            }
        }
    }
}
