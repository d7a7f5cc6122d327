/*
 * Shows the list of workers to choose from during one step of a reception record and stores the
 * chosen one. initData reads the organization, branch, doctor and reception kind IDs from the
 * activity-scoped ReceptionRecordViewModel and starts a WorkersHTTPLoader, whose result arrives in
 * onWorkersLoadingListener and is turned into a RecyclerView adapter by setRVData. That adapter
 * also serves as the NextClickSelectionFragment that the Next button asks for its current choice.
 * A choice, made by a row's record action or by Next, is written back to the view model, and the
 * hosting activity is told through IRecordChainListener, keyed by this fragment's tag.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.WorkerReceptionSpinnerAdapter;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.BaseRecordFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.IRecordChainListener;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;

/**
 * Passed as the ItemClickWorker to each WorkerSelectRVAdapter, so row actions come back to
 * clickRecord and clickInfo.
 */
public class WorkerSelectionFragment extends BaseRecordFragment implements ItemClickWorker{

    /**
     * Obtained with the activity as owner, so it is the same instance across record steps; it
     * supplies the IDs for the request and receives the selected worker.
     */
    private ReceptionRecordViewModel mReceptionRecordVM;
    /**
     * Activity-scoped; when its predefinedDoctorId is set, that value is handed to the adapter.
     */
    private WorkersViewModel vm;
    private ProgressBar pgRvBar;

    private Button nextBtn;
    /**
     * Holds the current adapter under its NextClickSelectionFragment type; it stays null until the
     * first non-null load, and until then Next does nothing.
     */
    private NextClickSelectionFragment nextClickSelectionFragment;

    /**
     * Set in onAttach from the host context.
     */
    private IRecordChainListener mRecordChainListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private TextView mTvBack;
    private RecyclerView mRvWorkers;

    View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_worker_selection;
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreState();
    }

    private void restoreState(){
        if(mReceptionRecordVM !=null){
            if(mReceptionRecordVM.getPredefinedValues()!=null){
                int doctorId = mReceptionRecordVM.getPredefinedValues().workerId;
            }

            if(mReceptionRecordVM.getSelectedWorker()!=null){
                WorkersHTTPLoader.WORKER doctor = mReceptionRecordVM.getSelectedWorker().getValue();
                if(doctor!=null){
                    int doctorId = mReceptionRecordVM.getSelectedWorker().getValue().id;
                }
            }
        }
    }



    @Override
    protected void initUI(View v) {
        mTvBack = (TextView)v.findViewById(R.id.tv_back);
        mRvWorkers = (RecyclerView)v.findViewById(R.id.rs_workers_selection);
        pgRvBar = (ProgressBar)v.findViewById(R.id.pg_rs_doctors);
        nextBtn = (Button)v.findViewById(R.id.btn_next);

        mTvBack.setOnClickListener(onBackClickListener);
        LinearLayoutManager rsLayoutManager = new LinearLayoutManager(v.getContext());
        rsLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRvWorkers.setLayoutManager(rsLayoutManager);
        // Activity owner, so predefinedDoctorId set by other screens is visible here.
        vm = new ViewModelProvider(getActivity()).get(WorkersViewModel.class);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null worker means there is no selection yet or the list has not loaded, and
                // the click is ignored.
                WorkersHTTPLoader.WORKER worker = nextClickSelectionFragment != null
                        ? nextClickSelectionFragment.nextWorkerReceptionRecord() : null;
                if (worker != null) {
                    mReceptionRecordVM.setSelectedWorker(worker);
                    // The tag tells the chain listener which step has finished.
                    onRecordChainSuccess(getTag());
                }
            }
        });

    }

    /**
     * Falls back to the bundled profile drawable for null, empty or "-1". Otherwise it decodes
     * Base64; if there is a comma, only the segment between the first and second comma is decoded,
     * as with a data URI header such as "data:image/png;base64,AAAA". BitmapFactory returns null
     * if the bytes are not an image, and Base64.decode throws IllegalArgumentException on
     * malformed input.
     */
    public Bitmap getLogo(Context context, String logo) {
        if(logo == null || logo.isEmpty() || logo.equals("-1")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
        }
        else {
            byte[] decodedString;
            if(logo.contains(",")) {
                String[] imgArr = logo.split(",");
                decodedString = Base64.decode(imgArr[1], Base64.DEFAULT);
            }
            else
                decodedString = Base64.decode(logo, Base64.DEFAULT);

            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return decodedByte;
        }
    }

    @Override
    protected void initData(@NonNull View v) {
        mReceptionRecordVM = new ViewModelProvider(getActivity()).get(ReceptionRecordViewModel.class);
        // These getValue() results are unboxed into int, so the three LiveData values must already
        // be set when this step opens, or a NullPointerException is thrown.
        int branchId = mReceptionRecordVM.getBranchId().getValue();
        int medorgId = mReceptionRecordVM.getMedorganizationId().getValue();
        int doctormedorgId = mReceptionRecordVM.getDoctorId().getValue();
        // These four values fill the loader's URL template, and the answer comes back on the main
        // thread through onWorkersLoadingListener.
        int receptionKind = mReceptionRecordVM.getReceptionKind();
        //workers
        new WorkersHTTPLoader(v.getContext(),onWorkersLoadingListener, medorgId, branchId, doctormedorgId, receptionKind).execute();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement IRecordChainListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof IRecordChainListener){
            mRecordChainListener = (IRecordChainListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement IRecordChainListener");
        }
    }

    OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER[]> onWorkersLoadingListener = new  OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER[]>() {
        @Override
        public void doInBackground() {

        }

        @Override
        public void onPreExecute() {


        }

        @Override
        public void onPostExecute(WorkersHTTPLoader.WORKER[] result) {
            // The fragment may have been detached while the request ran; without a context,
            // neither a toast nor an adapter can be built.
            if (getContext() == null) return;
            // The loader gives null when the request threw, so a toast is shown and the progress
            // bar stays visible.
            if (result == null) {

                ToastMaster.Message(getContext(), "Не загружен список врачей. Проверьте подключение к интернету");
            } else {
                setRVData(result);
                pgRvBar.setVisibility(ProgressBar.GONE);
            }

        }

        @Override
        public void onError(Exception ex) {
            // Errors and cancellation both pass an empty array, not null, to fillWorkerSpinner.
            fillWorkerSpinner(new WorkersHTTPLoader.WORKER[0]);
        }

        @Override
        public void onCancelled() {
            fillWorkerSpinner(new WorkersHTTPLoader.WORKER[0]);
        }
    };



    /**
     * A null input is replaced by an empty array, and nothing is built when the fragment has no
     * context. The same item layout is used for both the closed and drop-down views.
     */
    private void fillWorkerSpinner(WorkersHTTPLoader.WORKER[] workers) {

        if (workers == null)
            workers = new WorkersHTTPLoader.WORKER[0];
        if (getContext() != null && workers != null) {
            WorkerReceptionSpinnerAdapter adapter = new WorkerReceptionSpinnerAdapter(this,
                    getContext(),
                    R.layout.simple_custom_spinner_item, workers);
            adapter.setDropDownViewResource(R.layout.simple_custom_spinner_item);

        }
    }

    /**
     * Does nothing when no listener was attached.
     */
    public void onRecordChainSuccess(String tag){
        if (mRecordChainListener!=null){
            mRecordChainListener.onRecordChainSuccess(tag);
        }
    }

    /**
     * Passes the predefined doctor ID so the adapter can use it, or 0 when the view model or its
     * LiveData is missing.
     */
    protected RecyclerView.Adapter getAdapter(WorkersHTTPLoader.WORKER[] workers){
        if(vm!=null&&vm.predefinedDoctorId!=null) {
            return new WorkerSelectRVAdapter(getContext(),workers, vm.predefinedDoctorId.getValue(),this, mReceptionRecordVM);
        }else {
            return new WorkerSelectRVAdapter(getContext(),workers, 0, this, mReceptionRecordVM);
        }
    }
    /**
     * Each call replaces the previous adapter, and the Next button then reads from the new one.
     * The cast requires WorkerSelectRVAdapter to implement NextClickSelectionFragment, or a
     * ClassCastException is thrown.
     */
    public void setRVData(WorkersHTTPLoader.WORKER[] workers) {
        RecyclerView.Adapter recyclerAdapter = getAdapter(workers);
        nextClickSelectionFragment = (NextClickSelectionFragment) recyclerAdapter;
        mRvWorkers.setAdapter(recyclerAdapter);

    }


    /**
     * Selecting directly from a row has the same effect as pressing Next with that worker.
     */
    @Override
    public void clickRecord(WorkersHTTPLoader.WORKER worker) {
        mReceptionRecordVM.setSelectedWorker(worker);

        onRecordChainSuccess(getTag());
    }

    @Override
    public void clickInfo(WorkersHTTPLoader.WORKER worker) {
        // The worker is handed over through a static field, so it must be assigned before the
        // dialog is created and shown.
        WorkerInfoFragment.worker = worker;
        WorkerInfoFragment fd = WorkerInfoFragment.newInstance();
        fd.show(getActivity().getSupportFragmentManager(), fd.getTag());


    }



    /**
     * Reads the first free day of the first working-day entry of the first worker. An empty list
     * or a null result throws inside the try and is silently dropped.
     */
    OnAsynchronousProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse> onWorkerFreeDay = new OnSimpleProcessingChangesListener<WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse>() {

        @Override
        public void onPostExecute(WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse result) {
            super.onPostExecute(result);
            try{
                Date date = result.WorkerWorkingDaysList.get(0).WorkingDayList.get(0).FreeDay;
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            }
            catch (Exception e){

            }
        }

        @Override
        public void onError(Exception ex) {
            super.onError(ex);

        }
    };
}
