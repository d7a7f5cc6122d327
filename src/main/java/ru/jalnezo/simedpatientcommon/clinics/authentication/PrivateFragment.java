/*
 * Hosts the private start-chain screen in a FrameLayout built in code, and lets a
 * BasePrivateAccessFragmentManager decide which child fragment fills it. The manager must be
 * attached through setPrivateFragmentManager. That call also registers this fragment as the
 * manager's change listener and hands it the clinic and patient ids from the arguments. The
 * cancel, reset and start calls are forwarded to the manager when one is attached. Children are
 * swapped with replace in a container whose id is generated when the view is created.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.core.basicComponents.BasePrivateAccessFragmentManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;

/**
 * Container of the private part of the start chain: it shows the fragment its
 * BasePrivateAccessFragmentManager picks (profile form, waiting for the clinic or the target
 * fragment) and any fragment the manager asks it to show later.
 */
public class PrivateFragment extends Fragment implements ApplicationDataManager.PrivateFragmentChangeListener {

    private static final String ARG_CLINIC_ID = "arg_clinicId";
    private static final String ARG_PATIENT_ID = "arg_patient_id";

    private BasePrivateAccessFragmentManager mPrivateFragmentManager;
    private int mContainerId = View.NO_ID;

    /**
     * The ids travel in the arguments bundle and are read back only in setPrivateFragmentManager,
     * where they are handed on to the manager.
     */
    public static PrivateFragment newInstance(int clinicId, int patientId) {
        PrivateFragment fragment = new PrivateFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_PATIENT_ID, patientId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If there are no arguments, the manager keeps whatever ids it already had. If the manager is
     * attached only after onViewCreated, nothing is shown until the manager itself asks for a
     * change.
     */
    public void setPrivateFragmentManager(BasePrivateAccessFragmentManager manager) {
        mPrivateFragmentManager = manager;
        manager.SetAuthenticationFragmentChangeListener(this);
        if (getArguments() != null) {
            manager.setClinicId(getArguments().getInt(ARG_CLINIC_ID));
            manager.setPatientId(getArguments().getInt(ARG_PATIENT_ID));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The container id is generated at runtime for each created view.
        // onFragmentChangingTask(Fragment) refuses to commit while it is still NO_ID.
        mContainerId = View.generateViewId();
        frame.setId(mContainerId);
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A saved state means the fragment was recreated, so the first child is picked only on a
        // fresh start, and only when a manager is already attached.
        if (savedInstanceState == null && mPrivateFragmentManager != null) {
            onFragmentChangingTask();
        }
    }

    @Override
    public void CancelAuthentication() {
        if (mPrivateFragmentManager != null) mPrivateFragmentManager.CancelAuthentication();
    }

    @Override
    public void ResetPatientId() {
        if (mPrivateFragmentManager != null) mPrivateFragmentManager.ResetPatientId();
    }

    @Override
    public void StartAuthentication() {
        if (mPrivateFragmentManager != null) mPrivateFragmentManager.StartAuthentication();
    }

    /** Shows the fragment the manager picks now. */
    @Override
    public void onFragmentChangingTask() {
        if (mPrivateFragmentManager != null) {
            onFragmentChangingTask(mPrivateFragmentManager.GetNecessaryFragment());
        }
    }

    @Override
    public void onFragmentChangingTask(Fragment fragment) {
        // Ignores a null fragment and any call before the view exists or while the fragment is not
        // added, because getChildFragmentManager throws when the fragment is not attached.
        if (fragment == null || mContainerId == View.NO_ID || !isAdded()) {
            return;
        }
        // commitAllowingStateLoss lets the manager switch screens even after onSaveInstanceState.
        // The cost is that such a switch may not survive a recreation.
        getChildFragmentManager().beginTransaction().replace(mContainerId, fragment).commitAllowingStateLoss();
    }
}
