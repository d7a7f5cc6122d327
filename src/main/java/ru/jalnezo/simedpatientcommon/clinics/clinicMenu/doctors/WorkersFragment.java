/*
 * Shows the workers of a clinic branch, filterable by doctor specialty through a spinner, and
 * sends a chosen worker either to a detail screen or into the reception record flow. State lives
 * in an activity-scoped WorkersViewModel that initUI obtains. initData starts loading and observes
 * loading flags, errors, workers and doctors, rebuilding the spinner when doctors arrive. A
 * spinner selection filters the cached worker list into mWorkers and submits it to
 * WorkerRVAdapter. The chosen doctor id is stored in selectedDoctorIndex and predefinedDoctorId,
 * so setSpinner can restore the selection.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.WorkerRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.baseFragments.BaseWorkersFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerMapper;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.profile.SelectUserFragment;
import ru.jalnezo.simedpatientcommon.quicklyIntent.PhoneCallArgument;

public class WorkersFragment extends BaseWorkersFragment implements
        WorkerRVAdapter.OnWorkerReceptionRecordClickListener,
        PhoneCallArgument,
        WorkerRVAdapter.OnWorkerInfoClickListener {
    /**
     * Static constant that hides the base class's instance TAG field; both hold the same text.
     */
    public final static String TAG = "WorkersFragment";
    /**
     * Spinner entry at position 0 meaning "no filter"; onItemSelected also matches it by text.
     */
    private final String All_DOCTORS = "Все специальности";
    private RecyclerView mRvWorkers;
    private ProgressBar mPb;
    private TextView mTvBranchName;
    /**
     * The list currently submitted to the adapter: either all workers or those filtered by the
     * chosen doctor.
     */
    private List<WorkerDataModel> mWorkers;
    private Spinner mSpinner;
    private WorkerRVAdapter workerRVAdapter;
    private NestedScrollView mNestedSV;
    private ImageView iconClinicName;

    public WorkersFragment() {
    }

    /**
     * Becomes false once a specific doctor is picked; until then, choosing the All_DOCTORS entry
     * leaves the shared selection untouched.
     */
    private boolean inStart = true;

    /**
     * Stores -1 as the doctor id, which makes initUI clear any doctor selection left in the shared
     * view model.
     */
    public static WorkersFragment newInstance(int clinicId, int branchId) {
        WorkersFragment fragment = new WorkersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_BRANCH_ID, branchId);
        args.putInt(ARG_DOCTOR_ID, -1);
        fragment.setArguments(args);
        return fragment;
    }

    public static WorkersFragment newInstance(int clinicId, int branchId, int doctorId) {
        WorkersFragment fragment = new WorkersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_BRANCH_ID, branchId);
        args.putInt(ARG_DOCTOR_ID, doctorId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the clinic id from the arguments is replaced by the one
        // DataPathDefault loads; after recreation the argument value read by super.onCreate is
        // kept.
        if (savedInstanceState == null) mClinicId = DataPathDefault.clinicIdLoadFromXml(requireContext());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_workers;
    }

    @Override
    protected void initUI(View view) {
        mPb = (ProgressBar) view.findViewById(R.id.andromeda_workers_pb);
        mRvWorkers = (RecyclerView) view.findViewById(R.id.andromeda_workers_rv_workers);

        // Used only to give the divider its orientation; the manager actually installed is the one
        // built below.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration decoration = new DividerItemDecoration(
                mRvWorkers.getContext(),
                linearLayoutManager.getOrientation());
        mRvWorkers.addItemDecoration(decoration);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        mRvWorkers.setLayoutManager(layoutManager);
        // Scrolling is left to the surrounding NestedScrollView, so the list lays out inside it.
        mRvWorkers.setNestedScrollingEnabled(false);

        mTvBranchName = (TextView) view.findViewById(R.id.andromeda_workers_tv_branch_name);
        mSpinner = view.findViewById(R.id.andromeda_workers_sp_doctors);
        iconClinicName = view.findViewById(R.id.andromeda_workers_tv_branch_icon);

        // Scoped to the activity, so its values outlive this fragment and are shared with other
        // fragments of the same activity.
        vm = new ViewModelProvider(requireActivity()).get(WorkersViewModel.class);
        // Opened without a preset doctor: earlier selections are reset to 0 so the spinner starts
        // at All_DOCTORS.
        if (mDoctorId == -1) {
            vm.selectedDoctorIndex.setValue(0);
            vm.predefinedDoctorId.setValue(0);
        }


        // A branch id of 0 hides the branch name and its icon.
        if (mBranchId == 0) {
            iconClinicName.setVisibility(View.GONE);
            mTvBranchName.setVisibility(View.GONE);

        } else {
            iconClinicName.setVisibility(View.VISIBLE);
            mTvBranchName.setVisibility(View.VISIBLE);
        }


        mNestedSV = view.findViewById(R.id.nestedscrollview);

    }

    @Override
    protected void initData(View view) {
        ApplicationDataManager localDataManager = ApplicationDataManager.getInstance(view.getContext());
        // The branch name is set only when both the clinic lookup and the branch lookup return
        // non-null.
        ClinicDataModel clinicNum = localDataManager.getClinicManager().getLocalClinicNum(0);

        Log.d(TAG, "StartHttp");
        // Started before the observers below; LiveData delivers the latest value when each
        // observer attaches, so nothing is lost.
        vm.startHTTPLoadingIfNotExist(mBranchId);

        if (clinicNum != null) {
            BranchDataModel branch = clinicNum.getLocalBranchAt(mBranchId);
            if (branch != null) {
                mTvBranchName.setText(branch.name);
            }
        }

        vm.setClinicId(mClinicId);
        // Until the doctors arrive, the spinner holds only the All_DOCTORS entry.
        List<String> specialties = new ArrayList<>();
        specialties.add(All_DOCTORS);

        ArrayAdapter<String> firstStadapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_spinner_item,
                specialties);

        firstStadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(firstStadapter);
        // Must run before the spinner listener, which calls submitList on workerRVAdapter.
        initRVAdapter();

        // Any non-null exception ends the loading state and shows the connection message as a
        // toast.
        vm.getException().observe(getViewLifecycleOwner(), e -> {
            if (e != null)
                onStopLoading("Ошибка загрузки списка врачей. Проверьте подключение к интернету");
        });


        // Swaps the list for the progress bar while loading; the empty message on stop shows no
        // toast.
        vm.isLoading().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean) {
                onStartLoading();
            } else {
                onStopLoading("");
            }
        });

        // Only caches the workers; what is displayed changes when the spinner selection is
        // applied.
        vm.getWorkers().observe(getViewLifecycleOwner(), workerDataModels -> {
            mWorkers = workerDataModels;
        });

        // Rebuilds the spinner with sorted names, then re-emits the stored doctor id through
        // predefinedDoctorId so setSpinner reselects it in the new adapter. For example, a stored
        // id of 7 puts doctor 7's name back in place after a reload.
        vm.getDoctors().observe(getViewLifecycleOwner(), doctorDataModels -> {
            List<String> spArray = doctorFilter(doctorDataModels);

            ArrayAdapter<String> doctorAdapter = new ArrayAdapter<>(
                    getContext(),
                    android.R.layout.simple_spinner_item,
                    spArray);

            doctorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mSpinner.setAdapter(doctorAdapter);
            vm.predefinedDoctorId.setValue(vm.selectedDoctorIndex.getValue());

        });


        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 with the All_DOCTORS label shows the unfiltered list.
                if (i == 0
                        && ((String) adapterView.getItemAtPosition(i)).equals(All_DOCTORS)) {
                    mWorkers = vm.getWorkers().getValue();
                    if (!inStart) {
                        vm.selectedDoctorIndex.setValue(0);
                        vm.predefinedDoctorId.setValue(0);
                        mDoctorId = 0;
                        inStart = false;
                    }
                    workerRVAdapter.submitList(mWorkers);
                    return;
                }

                // Doctors are matched by display name, so with duplicate names the first doctor in
                // the view model's list wins.
                String chosenDoctor = (String) adapterView.getItemAtPosition(i);

                DoctorModel filterDoctor = null;
                for (DoctorModel doctor : vm.getDoctors().getValue()) {
                    if (Objects.equals(doctor.name, chosenDoctor)) {
                        filterDoctor = doctor;
                        inStart = false;

                        // Writing only on change avoids a redundant setSpinner round trip through
                        // the predefinedDoctorId observer.
                        if (filterDoctor.id != mDoctorId) {
                            mDoctorId = filterDoctor.id;
                            // Despite its name, selectedDoctorIndex holds the doctor id, not a
                            // spinner position.
                            vm.selectedDoctorIndex.setValue(mDoctorId);
                            vm.predefinedDoctorId.setValue(mDoctorId);
                        }
                        break;
                    }
                }


                // A worker is added once for each matching doctor entry, so a worker listing the
                // same id twice appears twice. Workers with null doctors are skipped.
                if (filterDoctor != null && filterDoctor.name.equals(chosenDoctor)) {
                    mWorkers = new ArrayList<>();
                    List<WorkerDataModel> workers = vm.getWorkers().getValue();

                    if (workers != null)
                        for (WorkerDataModel worker : workers) {
                            if (worker.doctors != null)
                                for (DoctorModel doctor : worker.doctors) {
                                    if (doctor.id == filterDoctor.id) {
                                        mWorkers.add(worker);

                                    }
                                }
                        }

                    workerRVAdapter.submitList(mWorkers);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        vm.predefinedDoctorId.observe(getViewLifecycleOwner(), this::setSpinner);
    }

    /**
     * Maps a doctor id to its name, then to a spinner position. Example: doctors [{5,"B"},{3,"A"}]
     * give the spinner [All, A, B], so i=5 gives "B" at position 2. An id matching no doctor
     * leaves the selection unchanged.
     */
    private void setSpinner(int i) {
        List<DoctorModel> doctorModels= vm.getDoctors().getValue();
        if(doctorModels!= null && doctorModels.size()>0)
        {
            for( int j=0;j<doctorModels.size();j++) {
                if(doctorModels.get(j).id==i)
                {
                    for(int k=0;k<mSpinner.getAdapter().getCount();k++)
                    {
                        if(doctorModels.get(j).name.equals(mSpinner.getItemAtPosition(k)))
                        {
                            mSpinner.setSelection(k);
                            return;
                        }
                    }
                }

            }
        }
    }


    /**
     * All_DOCTORS stays first and the names follow in case-insensitive order: ["b","A"] becomes
     * [All_DOCTORS, "A", "b"]. Duplicate names are kept.
     */
    private List<String> doctorFilter(List<DoctorModel> doctors) {
        Log.i(TAG, "getDoctors size = " + doctors.size());
        List<String> result = new ArrayList<>();
        result.add(All_DOCTORS);
        ArrayList<String> arr = new ArrayList<>();

        for (DoctorModel model : doctors) {
            arr.add(model.name);

        }

        Collections.sort(arr, String.CASE_INSENSITIVE_ORDER);
        result.addAll(arr);

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int size = 0;
        if (mWorkers != null) {
            size = mWorkers.size();
        }
    }

    public void initRVAdapter() {

        workerRVAdapter = new WorkerRVAdapter(
                requireContext(),
                0, mBranchId);

        mRvWorkers.setAdapter(workerRVAdapter);

        // Lets the pool keep up to 20 recycled holders of view type 0.
        mRvWorkers.getRecycledViewPool().setMaxRecycledViews(0, 20);
        workerRVAdapter.setOnItemClickListener(this);
        workerRVAdapter.setOnWorkerReceptionRecordClickListener(this);
        workerRVAdapter.setOnWorkerInfoClickListener(this);

    }

    @Override
    public void onStartLoading() {
        mRvWorkers.setVisibility(View.GONE);
        mPb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopLoading(String ex) {
        mRvWorkers.setVisibility(View.VISIBLE);
        mPb.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(ex))
            ToastMaster.Message(getContext(), ex);

    }

    /**
     * On a non-null result, stores the worker in the activity's ReceptionRecordViewModel; a null
     * result or an error shows the connection toast.
     */
    OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER> onAsynchronousProcessingChangesListener
            = new OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER>() {
        @Override
        public void onPreExecute() {
        }
        @Override
        public void doInBackground() {
        }
        @Override
        public void onPostExecute(WorkersHTTPLoader.WORKER worker) {
            if (worker == null) {
                ToastMaster.Message(getContext(), "Не загружен список врачей. Проверьте подключение к интернету");
            } else {
                new ViewModelProvider(requireActivity()).get(ReceptionRecordViewModel.class).setSelectedWorker(worker);


            }

        }
        @Override
        public void onCancelled() {
            Log.d(TAG, "Worker loading cancelled");
        }
        @Override
        public void onError(Exception ex) {
            ToastMaster.Message(getContext(), "Не загружен список врачей. Проверьте подключение к интернету");
        }
    };

    @Override
    protected RecyclerView.Adapter getAdapter(List<WorkerDataModel> workers) {

        WorkerRVAdapter adapter;

        if (vm != null){
            adapter = new WorkerRVAdapter(getContext(), 0, mBranchId);
        } else {
            adapter = new WorkerRVAdapter(getContext(), 0, mBranchId);
        }


        adapter.setOnItemClickListener(this);
        adapter.setOnWorkerReceptionRecordClickListener(this);
        return adapter;
    }

    @Override
    public void onInfoCLick(WorkerDataModel workerDataModel)
    {
        // postValue is asynchronous, so the selected worker is set after this call returns.
        vm.getSelectedWorker().postValue(workerDataModel);
        WorkerFragment workerFragment;
        // Passes the current mDoctorId so the detail screen keeps the same doctor context.
        workerFragment = WorkerFragment.newInstance(workerDataModel.workerId, mClinicId, mBranchId,mDoctorId);
        mListener.ChangeFragment(workerFragment, TAG, true);
    }
    @Override
    public void onRecordCLick(WorkerDataModel workerDataModel) {

       // Gathers the ids the reception record flow starts from; workerDoctors receives the ids of
       // every doctor entry of this worker.
       ReceptionRecordViewModel.PredefinedValues predefinedValues=new ReceptionRecordViewModel.PredefinedValues(); ;
        predefinedValues.workerDoctors.clear();
        predefinedValues.medorgId=mClinicId;
        predefinedValues.workerId=workerDataModel.workerId;
        predefinedValues.branchId=mBranchId;
        // This is -1 or 0 when no specific doctor has been chosen.
        predefinedValues.doctorId=mDoctorId;

        if(workerDataModel.doctors!=null)
        {
            for(DoctorModel doctor : workerDataModel.doctors)
            {
                 predefinedValues.workerDoctors.add(doctor.id);
            }
        }
        vm.getSelectedWorker().postValue(workerDataModel);
        ReceptionRecordViewModel rrViewModel = new ViewModelProvider(requireActivity()).get(ReceptionRecordViewModel.class);
        // Called on the activity-scoped model before the branch, predefined values and worker are
        // set.
        rrViewModel.init();
        rrViewModel.setBranchId(mBranchId);
        rrViewModel.setPredefinedValues(predefinedValues);
        // The worker is converted through WorkerMapper into the form setSelectedWorker accepts.
        rrViewModel.setSelectedWorker(WorkerMapper.INSTANCE.modelToHtpp(workerDataModel));
        SelectUserFragment selectUserFragment = new SelectUserFragment();
        // Navigation to DoctorSelectionFragment waits until the user-selection dialog calls its
        // next step.
        selectUserFragment.setNextFragment(() ->                    mListener.ChangeFragment(DoctorSelectionFragment.newInstance(mClinicId, mBranchId),TAG,true));
        selectUserFragment.show(requireActivity().getSupportFragmentManager(), TAG);



    }

    @Override
    public int getBranch() {
        return mBranchId;
    }

    @Override
    public int getClinic() {
        return mClinicId;
    }
}
