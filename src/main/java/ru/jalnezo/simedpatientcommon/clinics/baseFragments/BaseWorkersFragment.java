/*
 * Abstract base for fragments that list the workers of one clinic branch. onCreate reads the
 * clinic, branch and doctor ids from the arguments bundle under the ARG_ keys. onAttach requires
 * the host to be an IFragmentChangingObserver for navigation. Building the adapter is left to
 * subclasses through getAdapter, and the vm field is declared here but assigned by subclasses.
 */
package ru.jalnezo.simedpatientcommon.clinics.baseFragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersViewModel;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;

public abstract class BaseWorkersFragment extends BaseFragment implements WorkersViewModel.IDoctorsView, AdapterView.OnItemClickListener {
    protected static final String ARG_BRANCH_ID = "mBranchId";
    protected static final String ARG_CLINIC_ID = "mClinicId";
    protected static final String ARG_DOCTOR_ID = "mDoctorId";
    protected IFragmentChangingObserver mListener;

    /**
     * Stays 0 when no arguments are set or the key is missing, since getInt without a default
     * returns 0.
     */
    protected int mBranchId;
    protected int mClinicId;
    protected String TAG = "WorkersFragment";
    protected WorkersViewModel vm;
    /**
     * Keeps 0 only when there are no arguments; with arguments a missing key yields -1 instead.
     */
    protected int mDoctorId = 0;

    public BaseWorkersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mClinicId = getArguments().getInt(ARG_CLINIC_ID);
            mBranchId = getArguments().getInt(ARG_BRANCH_ID);
            // -1 is the "no preset doctor" marker that subclasses test for.
            mDoctorId = getArguments().getInt(ARG_DOCTOR_ID, -1);
            Log.i("time", "mClinicId " + mClinicId + " mBranchId " + mBranchId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast so later ChangeFragment calls can assume a listener exists.
        if (context instanceof IFragmentChangingObserver) mListener = (IFragmentChangingObserver) context;
        else
            throw new RuntimeException(context.toString() + " must implement IFragmentChangingObserver");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    protected abstract RecyclerView.Adapter getAdapter(List<WorkerDataModel> workers);
}
