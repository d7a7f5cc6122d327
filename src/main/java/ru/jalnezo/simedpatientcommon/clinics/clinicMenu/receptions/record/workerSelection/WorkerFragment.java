/*
 * Displays a medical worker's profile and starts a booking for that worker. Arguments set by
 * newInstance supply the worker, clinic, branch and doctor ids. The worker itself is read from the
 * activity-scoped WorkersViewModel in initData, which fills the text views, the service list and
 * the record button. Pressing the record button seeds the activity-scoped ReceptionRecordViewModel
 * with predefined values. It also starts OneWorkerHTTPLoader, which stores the freshly loaded
 * worker there, and opens a user picker dialog whose next step swaps in doctor selection. The host
 * activity must implement IFragmentChangingObserver.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.adapters.MarkedListRVAdapter;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionFragment;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;
import ru.jalnezo.simedpatientcommon.profile.SelectUserFragment;

public class WorkerFragment extends BaseFragment {
    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static String ARG_WORKER_ID = "worker_id";
    private static String ARG_BRANCH_ID = "branch_id";
    private static String ARG_CLINIC_ID = "clinic_id";
    private static String ARG_DOCTOR_ID = "doctor_id";
    /**
     * Used as the tag both for the user picker dialog and for the fragment change to doctor
     * selection.
     */
    private String TAG = "DoctorFragment";

    private WorkerDataModel worker;
    private View view;
    private WorkersViewModel vm; // ViewModel
    private int workerId;
    private int clinicId;
    private int branchId;
    private int mDoctorId;

    private IFragmentChangingObserver mListener; //change fragment
    private ImageView mImage;
    private TextView mTvFio;
    private TextView mTvSpecialization;
    private TextView mTvQualification;
    private TextView mTvDescription;
    private TextView mTvServices;
    private TextView mTvFreeDay;
    private Button mBtnReceptionRecord;
    private RecyclerView mRvServices;
    private TextView mTvWithAdult;
    private TextView mTitleWorkerRvService;
    private TextView mTitleWorkerDescription;
    private Button mBtnHome;


    /**
     * Receives the result of the worker request started by the record button; only onPostExecute
     * and onError act on it.
     */
    OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER> onAsynchronousProcessingChangesListener = new OnAsynchronousProcessingChangesListener<WorkersHTTPLoader.WORKER>() {
        @Override
        public void onPostExecute(WorkersHTTPLoader.WORKER result) {
            // The fragment may have left its activity while the request ran.
            if (WorkerFragment.this.getActivity() == null)
                return;
            // Null means the loader hit a request exception, so the user is warned and the booking
            // model keeps its previous worker.
            if(result == null)
            {
                ToastMaster.Message(getContext(), "Не загружен список врачей. Проверьте подключение к интернету");
                return;
            }

            // Keyed on the activity, so this is the same ReceptionRecordViewModel instance the
            // record button initialised and the later booking screens read.
            ReceptionRecordViewModel evm = new ViewModelProvider(WorkerFragment.this.getActivity()).get(ReceptionRecordViewModel.class);
            evm.setSelectedWorker(result);
        }

        @Override
        public void onCancelled() { }

        @Override
        public void onError(Exception exception) {
            ToastMaster.Message(getContext(), "Не загружен список врачей. Проверьте подключение к интернету");
        }

        @Override
        public void onPreExecute() { }

        @Override
        public void doInBackground() { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all four ids stay 0.
        if (getArguments() != null) {
            workerId = getArguments().getInt(ARG_WORKER_ID);
            branchId = getArguments().getInt(ARG_BRANCH_ID);
            clinicId = getArguments().getInt(ARG_CLINIC_ID);
            mDoctorId = getArguments().getInt(ARG_DOCTOR_ID);
        }
    }

    public static WorkerFragment newInstance(int workerId, int clinicId, int branchId, int doctorId) {
        WorkerFragment fragment = new WorkerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WORKER_ID, workerId);
        args.putInt(ARG_CLINIC_ID, clinicId);
        args.putInt(ARG_BRANCH_ID, branchId);
        args.putInt(ARG_DOCTOR_ID, doctorId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_worker;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked at attach time so a wrong host fails immediately instead of when the record flow
        // calls ChangeFragment.
        if (context instanceof IFragmentChangingObserver) {
            mListener = (IFragmentChangingObserver) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IFragmentChangingObserver");
        }
    }


    @Override
    protected void initUI(View view) {
        mImage = view.findViewById(R.id.andromeda_worker_image);
        mTvFio = view.findViewById(R.id.andromeda_worker_fio);
        mTvQualification = view.findViewById(R.id.andromeda_worker_qualification);
        mTvSpecialization = view.findViewById(R.id.andromeda_worker_specialization);
        mTvDescription = view.findViewById(R.id.andromeda_worker_description);
        mTvServices = view.findViewById(R.id.andromeda_worker_services);
        mTvFreeDay = view.findViewById(R.id.tv_free_day_worker);
        mBtnHome = view.findViewById(R.id.andromeda_btn_home);
        mBtnReceptionRecord = view.findViewById(R.id.btn_reception_record);
        mTvWithAdult = view.findViewById(R.id.andromeda_worker_with_adult);
        mTitleWorkerDescription = view.findViewById(R.id.title_worker_description);
        mTitleWorkerRvService = view.findViewById(R.id.title_worker_rv_services);

        mBtnReceptionRecord.setOnClickListener(view1 -> WorkerReceptionRecordBtnClick());
        mBtnHome.setOnClickListener(view1 -> {
            if(getActivity() != null && getActivity() instanceof IMainActivity){
                ((IMainActivity)getActivity()).goToMainFragment();
            }
        });

        // An empty adapter is set so the list has one before data is shown; initData replaces it
        // when the worker has services.
        mRvServices = (RecyclerView) view.findViewById(R.id.andromeda_worker_rv_services);
        List<String> labels = new ArrayList<String>();
        MarkedListRVAdapter dataAdapterServices = new MarkedListRVAdapter(getContext(), labels);
        mRvServices.setAdapter(dataAdapterServices);
    }

    /**
     * Relies on the worker field filled in initData; the ids it sends mix the worker's own
     * medorgId and workerId with the branch and doctor from the arguments.
     */
    private void WorkerReceptionRecordBtnClick(){

        ReceptionRecordViewModel.PredefinedValues values = new ReceptionRecordViewModel.PredefinedValues();
        values.medorgId = worker.medorgId;
        values.workerId = worker.workerId;
        values.branchId = branchId;
        values.doctorId = mDoctorId;
        values.workerDoctors.clear();

        // A worker with no doctor list leaves workerDoctors empty.
        if (worker.doctors != null){
            for (DoctorModel d : worker.doctors)
                values.workerDoctors.add(d.id);
        }

        ReceptionRecordViewModel evm = new ViewModelProvider(requireActivity()).get(ReceptionRecordViewModel.class);
        // The model is initialised first and only then given this booking's predefined values,
        // branch and doctor.
        evm.init();
        evm.setPredefinedValues(values);
        evm.setBranchId(branchId);
        evm.setDoctorId(mDoctorId);

        // The request runs asynchronously; the dialog opens without waiting, and the loaded worker
        // reaches the booking model later through the listener.
        new OneWorkerHTTPLoader(getContext(), this.onAsynchronousProcessingChangesListener,
                values.medorgId, worker.workerId).execute();
        SelectUserFragment selectUserFragment = new SelectUserFragment();
        // Step handed to the user picker: it opens doctor selection for this clinic and branch.
        selectUserFragment.setNextFragment(()->{
            mListener.ChangeFragment(DoctorSelectionFragment.newInstance(clinicId, branchId), TAG, true);
        });
        selectUserFragment.show(requireActivity().getSupportFragmentManager(), TAG);
    }

    @Override
    protected void initData(View view) {

        vm = new ViewModelProvider(requireActivity()).get(WorkersViewModel.class);
        // The observer only updates the field with non-null values and does not redraw the views,
        // so later selections change what the record button sends but not what is displayed.
        vm.getSelectedWorker().observe(getViewLifecycleOwner(), worker -> {
            if(worker!=null)
                this.worker = worker;
        });
        // take the already selected worker, if any
        if(vm.getSelectedWorker()!=null && vm.getSelectedWorker().getValue()!=null)
            this.worker = vm.getSelectedWorker().getValue();

        // With no selected worker, every view keeps its layout defaults.
        if(this.worker!=null){
            Bitmap image = this.worker.GetLogoNotDefault(view.getContext(),true);
            if(image!=null){
                mImage.setImageBitmap(image);
            }
            mTvFio.setText(this.worker.GetFIO());
            if (!StringHelper.IsNullOrWhiteSpace(this.worker.specialization)) {
                // Turns literal backslash-n pairs from the server into real line breaks, e.g. the
                // text A\nB, with a literal backslash, is shown on two lines.
                mTvSpecialization.setText(this.worker.specialization.replace("\\n","\n"));
            } else {
                mTvSpecialization.setVisibility(View.GONE);
                mTvSpecialization
                        .setText("");
            }
            if (!StringHelper.IsNullOrWhiteSpace(this.worker.qualification)) {
                mTvQualification
                        .setText(this.worker.qualification.replace("\\n","\n"));
            } else {
                mTvQualification.setVisibility(View.GONE);
                mTvQualification.setText("");
            }
            // A description equal to "-1" is treated as absent, hiding the description title.
            if (!StringHelper.IsNullOrWhiteSpace(this.worker.description) && !this.worker.description.equals("-1")) {
                mTvDescription.setText(this.worker.description.replace("\\n","\n"));
                mTitleWorkerDescription.setVisibility(View.VISIBLE);
            }
            else {
                mTvDescription.setText("");
                mTitleWorkerDescription.setVisibility(View.GONE);
            }
            // A blank free day or "-1" disables the record button, so booking is only possible
            // when a nearest free day is known.
            if (!StringHelper.IsNullOrWhiteSpace(this.worker.getFreeDay()) && !this.worker.getFreeDay().equals("-1")) {
                mTvFreeDay.setText("Ближайшая запись на " + this.worker.getFreeDay());
                mBtnReceptionRecord.setEnabled(true);
            }
            else {
                mTvFreeDay.setText("Записи на ближайшее время нет");
                mBtnReceptionRecord.setEnabled(false);
            }
            if (!StringHelper.IsNullOrWhiteSpace(this.worker.services)) {
                // Services become one list row per line, e.g. X\nY, with a literal backslash,
                // gives the two rows X and Y.
                List<String> listServices = Arrays.asList(this.worker.services.replace("\\n","\n").split("\n"));
                MarkedListRVAdapter dataAdapterServices = new MarkedListRVAdapter(getContext(), listServices);
                mRvServices.setAdapter(dataAdapterServices);
                mTvServices.setText("");
                mTitleWorkerRvService.setVisibility(View.VISIBLE);
            } else {
                mTvServices.setText("");
                mTitleWorkerRvService.setVisibility(View.GONE);
            }
            // workWith is shown only when present; otherwise the view keeps its layout text.
            if (this.worker.workWith!=null)
                mTvWithAdult
                        .setText(this.worker.workWith);
        }
    }
}
