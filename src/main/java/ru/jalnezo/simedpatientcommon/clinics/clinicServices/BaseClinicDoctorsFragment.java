/*
 * Base for fragments that show a clinic's doctors. It reads the clinic and branch ids from the
 * fragment arguments and requires the host to implement IFragmentChangingObserver, which
 * subclasses reach through mListener.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.Bundle;

import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;

public abstract class BaseClinicDoctorsFragment extends BaseFragment

{

    protected static final String ARG_CLINIC_ID = "arg_clinicId";
    protected static final String ARG_BRANCH_ID = "arg_branchId";
    protected IFragmentChangingObserver mListener;
    protected int mClinicId;
    protected int mBranchId;

    public BaseClinicDoctorsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each id is read only if its key is present; a missing key leaves the field at 0.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_CLINIC_ID))
                mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            if (getArguments().containsKey(ARG_BRANCH_ID))
                mBranchId = getArguments().getInt(ARG_BRANCH_ID);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the observer throws, so any fragment built
        // on this class fails early instead of at its first navigation.
        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentChangingObserver");
        }
    }

    public int getClinicId() {
        return mClinicId;
    }
}
