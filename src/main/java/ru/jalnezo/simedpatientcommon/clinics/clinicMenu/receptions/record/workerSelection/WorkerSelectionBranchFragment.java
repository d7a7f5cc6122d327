/*
 * Builds on WorkerSelectionFragment by overriding its layout, view lookup and data steps. initData
 * first restores the clinic and doctor into the activity's ReceptionRecordViewModel and sets the
 * branch. It then lets the base class load that branch's workers, and then requests the branch
 * list. When the list arrives, fillBranchSpinner shows it and hooks the spinner, whose selections
 * call loadWorkers. mBranchId tracks the branch whose workers are on screen, so selecting the same
 * branch again does not reload.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.AllBranches;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorBranchesHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;

/**
 * The worker step for a chain started from a service (no doctor step): the workers of one branch,
 * with a spinner of the branches where the predefined doctor (specialty) receives. Picking another
 * branch reloads the workers for it.
 */
public class WorkerSelectionBranchFragment extends WorkerSelectionFragment {

    private static final String ARG_BRANCH_ID = "arg_branch_id";

    /**
     * The branch whose workers are loaded, or 0 while none is chosen.
     */
    private int mBranchId;
    private ReceptionRecordViewModel mRecordVM;
    private Spinner mSpBranches;
    private ProgressBar mPbBranches;
    private ProgressBar mPgWorkers;

    /**
     * branchId 0 or less: no branch chosen yet, the first branch of the list is taken once it is
     * loaded.
     */
    public static WorkerSelectionBranchFragment newInstance(int branchId) {
        WorkerSelectionBranchFragment fragment = new WorkerSelectionBranchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BRANCH_ID, branchId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mBranchId stays 0, the same as no branch.
        if (getArguments() != null) {
            mBranchId = getArguments().getInt(ARG_BRANCH_ID, 0);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_worker_selection_branch;
    }

    @Override
    protected void initUI(View v) {
        // The base views are looked up first; these three ids belong to this fragment's own
        // layout.
        super.initUI(v);
        mSpBranches = (Spinner) v.findViewById(R.id.sp_branches);
        mPbBranches = (ProgressBar) v.findViewById(R.id.pb_branches);
        mPgWorkers = (ProgressBar) v.findViewById(R.id.pg_rs_doctors);
    }

    @Override
    protected void initData(@NonNull View v) {
        mRecordVM = new ViewModelProvider(requireActivity()).get(ReceptionRecordViewModel.class);
        ReceptionRecordViewModel.PredefinedValues values = mRecordVM.getPredefinedValues();
        // setPredefinedValues cleared the clinic and the doctor of the view model. They are taken
        // back from the predefined values, so the workers are asked for them and the chain, once a
        // worker is chosen, goes on to the date step instead of coming back here.
        if (values != null) {
            if (mRecordVM.getMedorganizationId().getValue() == null || mRecordVM.getMedorganizationId().getValue() <= 0)
                mRecordVM.setMedorganizationId(values.medorgId);
            if (mRecordVM.getDoctorId().getValue() == null || mRecordVM.getDoctorId().getValue() <= 0)
                mRecordVM.setDoctorId(values.doctorId);
        }
        // Set before super.initData so the first worker load is for this branch. A value of 0
        // leaves the branch open until the list arrives.
        mRecordVM.setBranchId(mBranchId);

        // Loads the workers of this branch.
        super.initData(v);

        // Branches are requested for the restored clinic and doctor, and the answer arrives on
        // onBranchesLoadingListener.
        new DoctorBranchesHTTPLoader(v.getContext(), onBranchesLoadingListener,
                mRecordVM.getMedorganizationId().getValue(),
                mRecordVM.getDoctorId().getValue(),
                mRecordVM.getReceptionKind()).execute();
    }

    /**
     * The branch goes into the view model first, so the chain records the branch whose workers are
     * shown. The result arrives on onWorkersLoadingListener.
     */
    private void loadWorkers(int branchId) {
        mRecordVM.setBranchId(branchId);
        if (mPgWorkers != null) mPgWorkers.setVisibility(ProgressBar.VISIBLE);
        new WorkersHTTPLoader(getContext(), onWorkersLoadingListener,
                mRecordVM.getMedorganizationId().getValue(), branchId,
                mRecordVM.getDoctorId().getValue(), mRecordVM.getReceptionKind()).execute();
    }

    private final OnSimpleProcessingChangesListener<BranchReceptionRecordModel[]> onBranchesLoadingListener = new OnSimpleProcessingChangesListener<BranchReceptionRecordModel[]>() {
        @Override
        public void onPostExecute(BranchReceptionRecordModel[] result) {
            super.onPostExecute(result);
            // The progress bar is hidden on every outcome: success, error and cancel.
            if (mPbBranches != null) mPbBranches.setVisibility(ProgressBar.GONE);
            // A null context means the fragment is no longer attached, so neither views nor toasts
            // are touched.
            if (getContext() == null) return;
            // A null result gets a toast asking the user to check the connection and leaves the
            // spinner empty.
            if (result == null) {
                ToastMaster.Message(getContext(), "Не загружен список отделений. Проверьте подключение к интернету");
                return;
            }
            fillBranchSpinner(result);
        }

        @Override
        public void onError(Exception ex) {
            // Errors only hide the progress bar; no message is shown.
            super.onError(ex);
            if (mPbBranches != null) mPbBranches.setVisibility(ProgressBar.GONE);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            if (mPbBranches != null) mPbBranches.setVisibility(ProgressBar.GONE);
        }
    };

    /**
     * The current branch is selected in the spinner; when it is not in the list the first branch
     * is, and its workers are loaded.
     */
    private void fillBranchSpinner(BranchReceptionRecordModel[] branches) {
        // The loaded array is also published to AllBranches.branches before the spinner is built.
        AllBranches.branches = branches;
        List<String> names = new ArrayList<>();
        // Example: ids 5, 8, 12 with mBranchId 8 select index 1. With mBranchId 0, or an id not in
        // the list, index 0 stays selected, and its id differs. The listener then loads the first
        // branch's workers and makes it the chosen branch.
        int selection = 0;
        for (int i = 0; i < branches.length; i++) {
            names.add(branches[i].name);
            if (branches[i].id == mBranchId) selection = i;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpBranches.setAdapter(adapter);
        // An empty list selects nothing, so the workers already loaded stay and no branch is
        // picked.
        if (branches.length > 0) mSpBranches.setSelection(selection);

        mSpBranches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BranchReceptionRecordModel branch = branches[position];
                // The listener also fires for the initial selection; the workers of the branch
                // already shown are not loaded again.
                if (branch.id == mBranchId) return;
                // Updated before loading, so picking this same branch again later does nothing.
                mBranchId = branch.id;
                // The whole branch goes to the view model, and loadWorkers then sets its id as
                // well.
                mRecordVM.setSelectedBranch(branch);
                loadWorkers(branch.id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
