/*
 * Shows the current user's reception records for one clinic in a sectioned list of waiting,
 * approved and past visits, and lets the user open a record, join a video conference, pay or start
 * a new booking. The clinic and branch ids come from the fragment arguments. A UserRecordsVMState
 * built by getViewModelState is pushed into the activity-scoped ReceptionRecordsViewModel on
 * resume, when the active user changes and when the update broadcast arrives. Its state observer
 * starts loading, and each UserRecords value rebuilds the adapter. For payment, the chosen record
 * GUID and source type are stored, the contract-signed flag is awaited, and the base-class
 * callback onIdentityDocumentsReady then creates the order.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.visitsAdapters.v2.UserRecordsSection;
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.clinics.PaymentDialogFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecordsVMState;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.controls.sectionedRV.SectionedRecyclerViewAdapter;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.ILoadingView;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.models.PaymentStatusListener;
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel;
import ru.jalnezo.simedpatientcommon.profile.SelectUserFragment;
import ru.jalnezo.simedpatientcommon.profile.fragments.SetIdentityDocumentObserver;
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment;

public class ReceptionRecordsFragment extends SetIdentityDocumentObserver implements ILoadingView, PaymentStatusListener {

    /**
     * Bundle keys read in onCreate. A missing key leaves the id at 0, and getViewModelState
     * replaces a clinic id of 0 with the default clinic loaded from XML.
     */
    public static final String ARG_BRANCH_ID = "branchId";

    private static final String TAG = "ReceptionRecordsF";

    public static final String ARG_CLINIC_ID = "clinicId";
    private int mClinicId;
    private int mBranchId;
    private RecyclerView mRvRecords;
    private ProgressBar mPbLoading;
    private Button mBtnRecord;
    private ReceptionRecordsViewModel mViewModel;
    /**
     * Non-null only between registerBroadcastReceiver and unregisterBroadcastReceiver, which
     * onResume and onPause call in turn.
     */
    private NecessityUpdateRecordsBroadcastReceiver receiver;
    private UserConsentViewModel consentModel;
    /**
     * Set in onPayClick and read later by onIdentityDocumentsReady, so they hold the last record
     * the user chose to pay for.
     */
    private String paymentRecordGUID;
    private int paymentSourceType;

    public ReceptionRecordsFragment() {
        // Required empty public constructor
    }

    /**
     * Preferred factory: the ids travel in the arguments Bundle, so they are restored when the
     * system recreates the fragment through the empty constructor.
     */
    public static ReceptionRecordsFragment newInstance(int branchId, int clinicId) {
        ReceptionRecordsFragment fragment = new ReceptionRecordsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_BRANCH_ID, branchId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is checked on its own, so a Bundle carrying only one of the two ids still sets
        // that one field.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_CLINIC_ID)) {
                mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            }
            if (getArguments().containsKey(ARG_BRANCH_ID)) {
                mBranchId = getArguments().getInt(ARG_BRANCH_ID);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reception_records;
    }

    @Override
    protected void initUI(View view) {
        mRvRecords = view.findViewById(R.id.rv_records);
        mPbLoading = view.findViewById(R.id.pb_records);
        mBtnRecord = view.findViewById(R.id.btn_record);
        mBtnRecord.setOnClickListener(onButtonClickListener);
        updateRecyclerViewDecoration();
    }

    @Override
    protected void initData(View view) {
        // Both view models are scoped to the activity rather than the fragment, so their data
        // outlives this fragment's view and is shared with other fragments of the same activity.
        consentModel = new ViewModelProvider(requireActivity()).get(UserConsentViewModel.class);
        mViewModel = new ViewModelProvider(requireActivity()).get(ReceptionRecordsViewModel.class);

        mViewModel.isLoading().observe(getViewLifecycleOwner(), onLoadingStateChanged);
        mViewModel.getUserRecords().observe(getViewLifecycleOwner(), onUserRecordsDataChanged);
        // Empty or null error strings are ignored, so the view model can clear the error without
        // producing an empty toast.
        mViewModel.getError().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                if (!TextUtils.isEmpty(s)){
                    ToastMaster.Message(view.getContext(), s);
                }
            }
        });

        // Any non-null state starts a load with the view's context, including states posted from
        // the broadcast receiver.
        mViewModel.getUserRecordsViewModelState().observe(getViewLifecycleOwner(), new Observer<UserRecordsVMState>() {
            @Override
            public void onChanged(UserRecordsVMState vivSt) {
                if (vivSt != null)  mViewModel.startRecordsLoading(view.getContext());
            }
        });

        // The active user of the shared UserDataViewModel is the one chosen in the user picker.
        userModel.getActiveUserLD().observe(getViewLifecycleOwner(), new Observer<UserDataModel>() {
            @Override
            public void onChanged(UserDataModel unused) {
                // The observed user is not used; getViewModelState reads the current user from
                // ApplicationDataManager and rebuilds the patient id, phone and barcode for the
                // state.
                mViewModel.setUserRecordsViewModelState(getViewModelState(getContext(), mClinicId, mBranchId));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The context is null while the fragment is detached, so state, loading and receiver
        // registration are all skipped in that case.
        Context context = getContext();
        if (context != null){
            mViewModel.setUserRecordsViewModelState(getViewModelState(getContext(), mClinicId, mBranchId));
            mViewModel.startRecordsLoading(context);
            registerBroadcastReceiver(context);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        // Mirrors the registration in onResume, so the broadcast only reaches this fragment while
        // it is resumed.
        if (context != null){
            unregisterBroadcastReceiver(context);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        ToastMaster.Debug(getContext(), "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the activity-scoped consent data when leaving, so a later payment starts from a
        // fresh model.
        consentModel.reset();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // mListener is taken from the host activity only when it implements
        // IFragmentChangingObserver; every navigation in this fragment goes through it.
        if (context instanceof IFragmentChangingObserver){
            mListener = (IFragmentChangingObserver) context;
        }
    }

    /**
     * Builds the loading state from the current user. For example, with clinicId 0 and branchId 5,
     * the clinic id becomes the XML default, the barcode is looked up for that clinic and the
     * user's PatientId, and the branch stays 5. When no user is logged in, an empty
     * UserRecordsVMState is returned instead of null, so the state observer still starts a load.
     */
    public static UserRecordsVMState getViewModelState(Context context, int clinicId, int branchId){
        if (clinicId == 0){
            clinicId = DataPathDefault.clinicIdLoadFromXml(context);
        }
        UserDataModel userDataModel = ApplicationDataManager.getInstance(context).getUserManager().getCurrentUser();
        if (userDataModel != null){
            String barcode = AuthorizationManager.getUserBarcode(context, clinicId, userDataModel.PatientId);
            UserRecordsVMState modelState = new UserRecordsVMState();
            modelState.medorgId = clinicId;
            modelState.branchId = branchId;
            modelState.userId = userDataModel.PatientId;
            modelState.phone = userDataModel.Phone;
            modelState.barcode = barcode;
            return modelState;
        } else {
            return new UserRecordsVMState();
        }
    }

    /**
     * Each click id indexes the matching list of the current UserRecords value, so it is a
     * position within one section, and the LiveData must already hold a value.
     */
    UserRecordsSection.OnRecordItemClickListener onRecordItemClickListener = new UserRecordsSection.OnRecordItemClickListener() {
        @Override
        public void onWaitingViewClick(int id) {
            mListener.ChangeFragment(new ReceptionRecordInfoFragment(mViewModel.getUserRecords().getValue().waiting.get(id).internetEntryGUID), TAG, true);
        }

        @Override
        public void onApprovedViewClick(int id) {
            mListener.ChangeFragment(new ReceptionRecordInfoFragment(mViewModel.getUserRecords().getValue().approved.get(id).internetEntryGUID), TAG, true);
        }

        @Override
        public void onHistoryViewClick(int id) {
            mListener.ChangeFragment(new ReceptionRecordInfoFragment(mViewModel.getUserRecords().getValue().history.get(id).internetEntryGUID), TAG, true);
        }

        @Override
        public void onDownloadAppConferenceClick() {
            intentToDownload();
        }

        @Override
        public void onConferenceClick(ReceptionRecord record) {
            int medorgId = record.medorgId;
            // Allowed lead time in minutes for joining a conference, read per clinic with a
            // default of 20. With the default, a difference of 30 minutes between the reception
            // time and now shows the dialog and returns, while 15 passes on. A value of 0 or less
            // turns the check off.
            int intOption = SettingsManager.getIntOption(getContext(), medorgId, SettingsManager.SettingType.ConferenceLinkIntervalAvailability.toString(), 20);
            DateTimeHelper timeToReception = new DateTimeHelper();
            timeToReception.Parce(record.time);
            DateTimeHelper timeNow = new DateTimeHelper();
            if (intOption > 0 && timeToReception.differenceInMinutes(timeNow) > intOption){
                // показываем диалог что нельзя
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String message = String.format(getString(R.string.conference_will_be_available_later), intOption);
                builder.setTitle("");
                builder.setMessage(message);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
                return;
            }

            Log.i("Intent", "1 + " + record.conferenceUrlDirect);
            // Only the "trueconf" type opens the direct link. If no activity can handle the URI,
            // startActivity throws and the info dialog is shown instead.
            if (record.conferenceType.equals("trueconf")) {
                appInstalledOrNot("com.trueconf.videochat");
                try {
                    Intent conferenceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(record.conferenceUrlDirect));
                    startActivity(conferenceIntent);
                } catch (Exception e) {
                    intentToDownload();
                }
            } else {
                intentToDownload();
            }
        }

        // Shows AnotherAutorizationInfoFragment as a dialog with this fragment's tag. The
        // non-trueconf branch and the failed-launch branch of onConferenceClick both end here.
        void intentToDownload() {
            AnotherAutorizationInfoFragment infoFragment = new AnotherAutorizationInfoFragment();
            infoFragment.show(getActivity().getSupportFragmentManager(), getTag());
        }

        // Reports whether the package manager knows the given package name: true when
        // getPackageInfo returns, false on NameNotFoundException.
        private boolean appInstalledOrNot(String url) {
            PackageManager packageManager = getContext().getPackageManager();
            boolean app_installed;
            try {
                packageManager.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
                app_installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                System.out.println(e);
                app_installed = false;
            }
            return app_installed;
        }

        @Override
        public void onPayClick(ReceptionRecord record, int sourceType) {
            // The payment setting defaults to true, so payment is blocked only when the clinic's
            // AllowOnlinePayment option is explicitly off.
            if (!SettingsManager.getBooleanOption(getContext(), record.medorgId, SettingsManager.SettingType.AllowOnlinePayment.toString(), true)){
                Toast.makeText(getContext(), "Сервис оплаты временно не доступен!", Toast.LENGTH_SHORT).show();
                return;
            }
            paymentRecordGUID = record.internetEntryGUID;
            paymentSourceType = sourceType;

            // A non-null contract-signed flag means the answer is already known, so signing
            // proceeds at once. Otherwise the LiveData is observed, showing the spinner while the
            // value is null. The observer removes itself on the first non-null value, so
            // onRequestSigning runs once per click.
            if (userModel.getActiveUserIsContractSigned().getValue() != null){
                onRequestSigning();
            } else{
                Observer<Boolean> observer = new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean aBoolean) {
                        if (aBoolean == null){
                            showLoading();
                        } else {
                            userModel.getActiveUserIsContractSignedLD().removeObserver(this);
                            hideLoading();
                            onRequestSigning();
                        }
                    }
                };
                userModel.getActiveUserIsContractSignedLD().observe(getViewLifecycleOwner(), observer);

            }

        }

    };

    /**
     * Resets the booking view model before a new booking and uses the default clinic from XML, not
     * mClinicId. The user picker's next step then opens doctor selection for that clinic.
     */
    private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class).init();
            final int clinicId = DataPathDefault.clinicIdLoadFromXml(view.getContext());
            SelectUserFragment selectUserF =  new SelectUserFragment();
            selectUserF.setNextFragment(new NextFragment() {
                @Override
                public void startNextFragment() {
                    mListener.ChangeFragment(DoctorSelectionFragment.newInstance(clinicId), TAG, true);
                }
            });

            selectUserF.show(getActivity().getSupportFragmentManager(), TAG);
        }
    };

    private Observer<Boolean> onLoadingStateChanged = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isLoading) {
            updateProgressBarVisibility(isLoading);
        }
    };

    private Observer<UserRecords> onUserRecordsDataChanged = new Observer<UserRecords>() {
        @Override
        public void onChanged(UserRecords userRecords) {
            updateRVData(userRecords);
        }
    };

    /**
     * The divider uses the layout manager's orientation, which is vertical by default, so lines
     * are drawn between rows.
     */
    private void updateRecyclerViewDecoration(){
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRvRecords.getContext(), mLayoutManager.getOrientation());
        mRvRecords.addItemDecoration(dividerItemDecoration);
        mRvRecords.setLayoutManager(mLayoutManager);
    }

    /**
     * INVISIBLE rather than GONE keeps the progress bar's space in the layout, so the list does
     * not shift when loading toggles.
     */
    private void updateProgressBarVisibility(Boolean isLoading){
        if (isLoading){
            mPbLoading.setVisibility(View.VISIBLE);
        } else{
            mPbLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A new adapter is built on every change. The sections come in the fixed order waiting,
     * approved, history, and all three share onRecordItemClickListener, which maps a click back to
     * its section's list.
     */
    private void updateRVData(UserRecords userRecords){
        Log.d(TAG, "updateRVData size = " + (userRecords.history.size() + userRecords.waiting.size() + userRecords.approved.size()));
        SectionedRecyclerViewAdapter sectionedAdapter = new SectionedRecyclerViewAdapter();
        sectionedAdapter.addSection(new UserRecordsSection(getContext(), "Ожидание подтверждения", userRecords.waiting, false, false)
                .setListener(onRecordItemClickListener));
        sectionedAdapter.addSection(new UserRecordsSection(getContext(), "Предстоящие посещения", userRecords.approved, false, true)
                .setListener(onRecordItemClickListener));
        sectionedAdapter.addSection(new UserRecordsSection(getContext(), "История", userRecords.history, true, false)
                .setListener(onRecordItemClickListener));

        mRvRecords.setAdapter(sectionedAdapter);
    }

    @Override
    public void showLoading() {
        // Posts the change through the activity's runOnUiThread, so the spinner is only touched on
        // the UI thread whichever thread calls this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressBarVisibility(true);
            }
        });
    }

    @Override
    public void hideLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgressBarVisibility(false);
            }
        });
    }

    @Override
    public void onPaymentStart() {
        getActivity();
    }

    @Override
    public void onPaymentError(String s) {
        // Same UI-thread hop as showLoading, so the error toast can be requested from a background
        // payment callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastMaster.Message(ReceptionRecordsFragment.this.getContext(), s);
            }
        });

    }

    // Отпис
    public void unregisterBroadcastReceiver(Context context){
        // unregisterReceiver throws when the receiver is not registered, which includes a null
        // receiver. The error is printed and swallowed, and the field is cleared either way.
        try {
            context.unregisterReceiver(this.receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        receiver = null;
    }

    // Подпис
    private void registerBroadcastReceiver(Context context){
        // Drops any earlier receiver before creating a new one, so at most one instance is
        // registered at a time.
        if (this.receiver != null){
            unregisterBroadcastReceiver(context);
        }
        try {
            receiver = new NecessityUpdateRecordsBroadcastReceiver();
            context.registerReceiver(receiver, new IntentFilter(NecessityUpdateRecordsBroadcastReceiver.RECEPTION_RECORD_BROADCAST));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class so it can reach the view model and ids. Any broadcast with the
     * RECEPTION_RECORD_BROADCAST action rebuilds the state and posts it, which makes the state
     * observer reload the records.
     */
    public class NecessityUpdateRecordsBroadcastReceiver extends BroadcastReceiver {

        public static final String RECEPTION_RECORD_BROADCAST = "ru.jalnezo.reception_record";

        @Override
        public void onReceive(Context context, Intent intent) {
            SLogger.e(TAG, "Сработал приёмник широковещательного сообщения на обновление данных!");
            if (mViewModel != null){
                mViewModel.postUserRecordsViewModelState(getViewModelState(context, mClinicId, mBranchId));
            }
        }
    }

    /**
     * Uses the active user and the GUID and source type stored by onPayClick to create the
     * reception order, then shows the payment dialog in the parent fragment manager.
     */
    @Override
    protected void onIdentityDocumentsReady() {
        consentModel.createReceptionOrder(userModel.getActiveUser().getValue(),paymentRecordGUID, paymentSourceType);
        PaymentDialogFragment paymentDialogFragment = new PaymentDialogFragment();
        paymentDialogFragment.show(getParentFragmentManager(), "OrderPaymentDocument");
    }
}
