/*
 * Shows one clinic service, with its name, description, code and price, and lets the user start
 * booking it. newInstance packs the ids and the ServiceModel into the arguments, and onCreate
 * unpacks them. initUI binds the views and wires the buttons, and initData fills in the doctor's
 * name from an activity-scoped view model. The record button preloads an activity-scoped
 * ReceptionRecordViewModel and opens a user-selection dialog, which then swaps in the reception
 * fragment.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionFragments;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.profile.SelectUserFragment;

public class ClinicServiceFragment extends BaseFragment {
    /**
     * Key for the whole ServiceModel parcelable, not an id.
     */
    protected static final String ARG_SERVICE_ID = "arg_serviceId";
    protected static final String ARG_CLINIC_ID = "arg_clinicId";
    protected static final String ARG_DOCTOR_ID = "arg_doctorId";
    protected static final String ARG_BRANCH_ID = "arg_branchId";
    protected static final String ARG_RECEPTION_KIND = "arg_reception_kind";
    private int mClinicId;
    private int mDoctorId;
    private int mBranchId;
    private int mReceptionKind;
    private ServiceModel mService;
    private IFragmentChangingObserver mListener;
    private TextView mTvDoctorName, mTvServiceName, mTvServicePrice, mTvServiceDescription, mTvCode;
    private Button mBtnRecord, mBtnHome;
    /**
     * Used as the back-stack tag for the reception fragment and as the dialog tag.
     */
    String TAG = "ClinicServiceF";

    public ClinicServiceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentChangingObserver");
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ClinicServiceFragment.
     */
    public static ClinicServiceFragment newInstance(int clinicId, int doctorId, ServiceModel service, int branchId, int receptionKind) {
        ClinicServiceFragment fragment = new ClinicServiceFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_DOCTOR_ID, doctorId);
        args.putInt(ARG_BRANCH_ID, branchId);
        // Stored as a parcelable, so the service comes back with the arguments when the fragment
        // is recreated.
        args.putParcelable(ARG_SERVICE_ID, service);
        args.putInt(ARG_RECEPTION_KIND, receptionKind);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each value is read only if its key exists; missing ints stay 0 and a missing service
        // stays null.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_CLINIC_ID))
                mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            if (getArguments().containsKey(ARG_DOCTOR_ID))
                mDoctorId = getArguments().getInt(ARG_DOCTOR_ID);
            if (getArguments().containsKey(ARG_SERVICE_ID))
                mService = getArguments().getParcelable(ARG_SERVICE_ID);
            if (getArguments().containsKey(ARG_BRANCH_ID))
                mBranchId = getArguments().getInt(ARG_BRANCH_ID);
            if (getArguments().containsKey(ARG_RECEPTION_KIND))
                mReceptionKind = getArguments().getInt(ARG_RECEPTION_KIND);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_clinic_service;
    }

    @Override
    protected void initUI(View root) {
        mTvDoctorName = root.findViewById(R.id.comm_service_tv_doctor_name);
        mTvServiceName = root.findViewById(R.id.comm_service_tv_service_name);
        mBtnRecord = root.findViewById(R.id.comm_service_btn_record);
        mTvServicePrice = root.findViewById(R.id.comm_service_tv_service_price);
        mTvServiceDescription = root.findViewById(R.id.comm_service_tv_service_description);
        mTvCode = root.findViewById(R.id.comm_service_tv_service_code);
        mBtnHome = root.findViewById(R.id.comm_btn_home);
        mBtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation home happens only when the host implements IMainActivity; otherwise
                // the tap does nothing.
                if(getActivity() != null && getActivity() instanceof IMainActivity)
                    ((IMainActivity)getActivity()).goToMainFragment();
            }
        });

        mBtnRecord.setOnClickListener(v -> {
            // Starts from fresh preset values holding this fragment's clinic, branch, doctor,
            // reception kind and a single preselected service.
            ReceptionRecordViewModel.PredefinedValues pV = new ReceptionRecordViewModel.PredefinedValues();
            pV.medorgId = mClinicId;
            pV.branchId = mBranchId;
            pV.doctorId = mDoctorId;
            pV.workerDoctors.clear();
            pV.services.add(mService);
            pV.reception_kind = mReceptionKind;

            // Scoped to the activity, so the reception fragment opened later sees the same
            // instance and these presets.
            ReceptionRecordViewModel vm = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
            vm.setPredefinedValues(pV);
            vm.setBranchId(mBranchId);

            SelectUserFragment selectUserFragment = new SelectUserFragment();
            // Runs only after a user is chosen in the dialog, and then replaces this fragment with
            // the reception screen, keeping the change on the back stack.
            selectUserFragment.setNextFragment(() -> {
                Fragment fr = ReceptionFragments.getReceptionFragment(vm);
                mListener.ChangeFragment(fr, TAG, true);
            });
            selectUserFragment.show(getActivity().getSupportFragmentManager(), TAG);
        });

        // Clears the views first, so no text is left over when a field below is null.
        mTvServiceName.setText("");
        mTvServiceDescription.setText("");
        mTvServicePrice.setText("");
        mTvCode.setText("");

        mTvServiceName.setText(mService.name);
        if(mService.description != null) {
            // Turns each literal backslash-n pair in the text into a real line break.
            mTvServiceDescription.setText(mService.description.replace("\\n", "\n"));
        }
        else {
            mTvServiceDescription.setText("");
        }
        if(mService.code != null) {
            mTvCode.setText(mService.code.replace("\\n", "\n"));
        }
        else {
            mTvCode.setText("");
        }
        // A price of 1500 displays as "Стоимость 1500 ₽".
        mTvServicePrice.setText("Стоимость " + mService.price + " ₽");
    }

    @Override
    protected void initData(View root) {
        // Reads the doctor from the activity-scoped ClinicDoctorsViewModel shared with the doctor
        // screens. mTvDoctorName must already be bound by initUI.
        ClinicDoctorsViewModel vm = new ViewModelProvider(getActivity()).get(ClinicDoctorsViewModel.class);
        // With no selected doctor, the name view keeps its layout text.
        if(vm.SelectedDoctor != null)
            mTvDoctorName.setText(vm.SelectedDoctor.name);
    }

}
