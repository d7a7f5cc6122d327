/*
 * Base for fragments that list a doctor's services. It takes the clinic, doctor and branch ids
 * from the arguments and requires the host to implement IFragmentChangingObserver, which
 * subclasses reach through mListener.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.Bundle;

import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;

public abstract class BaseServicesFragment extends BaseFragment {
    protected static final String ARG_CLINIC_ID = "arg_clinicId";
    protected static final String ARG_DOCTOR_ID = "arg_doctorId";
    protected static final String ARG_BRANCH_ID = "arg_branchId";
    protected IFragmentChangingObserver mListener;
    protected int mClinicId;
    protected int mDoctorId;
    protected int mBranchId;
    
    /**
     * This class never assigns it, so it stays null unless a subclass sets it.
     */
    protected ClinicServicesViewModel vm;

    public BaseServicesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host makes attach throw a RuntimeException.
        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentChangingObserver");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys leave the matching id at 0.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_CLINIC_ID))
                mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            if (getArguments().containsKey(ARG_DOCTOR_ID))
                mDoctorId = getArguments().getInt(ARG_DOCTOR_ID);
            if (getArguments().containsKey(ARG_BRANCH_ID))
                mBranchId = getArguments().getInt(ARG_BRANCH_ID);
        }
    }

}
