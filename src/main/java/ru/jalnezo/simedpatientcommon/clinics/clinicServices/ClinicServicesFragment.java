/*
 * Shows the chosen doctor's services in a list that a search field filters, and opens a service's
 * page on tap. BaseServicesFragment drives the order. initUI binds the views and builds the
 * adapter, then initData creates the ClinicServicesViewModel, observes it and starts the load.
 * initData uses the views and adapter that initUI set, so initUI must run first. Typed text goes
 * into the model's filter, and the filtered list comes back through getServices into
 * ServicesAdapter.setServices. mClinicId, mDoctorId, mBranchId, mListener and vm are inherited,
 * not declared here.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;

/**
 * Services of the doctor chosen in the clinic's doctor list, with a search by name. A service
 * opens ClinicServiceFragment, from where an appointment is recorded. Clinics subclass it only for
 * their own factory (AndromedaServicesFragment).
 */
public class ClinicServicesFragment extends BaseServicesFragment {
    private static final String TAG = "ClinicServicesFragment";

    private TextView mTvDoctorName;
    private EditText mEtSearch;
    private RecyclerView mRv;
    private Button mBtnAllDoctors, mBtnHome;
    private ServicesAdapter mAdapter;

    public ClinicServicesFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_clinic_services;
    }

    @Override
    protected void initUI(View root) {
        mTvDoctorName = root.findViewById(R.id.comm_services_tv_doctor_name);
        mEtSearch = root.findViewById(R.id.comm_service_et_search);
        mRv = root.findViewById(R.id.comm_doctors_rv);
        mBtnAllDoctors = root.findViewById(R.id.comm_doctors_btn_all_doctors);
        mBtnHome = root.findViewById(R.id.comm_btn_home);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRv.setLayoutManager(layoutManager);
        // LinearLayoutManager is vertical by default, so the divider draws horizontal lines
        // between rows.
        mRv.addItemDecoration(new DividerItemDecoration(mRv.getContext(), layoutManager.getOrientation()));
        // The reception kind is not chosen on this screen, so the service page gets 0 (any).
        mAdapter = new ServicesAdapter(service -> mListener.ChangeFragment(
                ClinicServiceFragment.newInstance(mClinicId, mDoctorId, service, mBranchId, 0), TAG, true));
        // The adapter starts empty. Rows appear once the observer in initData passes it the loaded
        // services.
        mRv.setAdapter(mAdapter);

        // Back to the doctor list this screen was opened from.
        mBtnAllDoctors.setOnClickListener(v -> getParentFragmentManager().popBackStack());
        // Only a host that implements IMainActivity can go home. In any other activity the button
        // does nothing.
        mBtnHome.setOnClickListener(v -> {
            if (getActivity() != null && getActivity() instanceof IMainActivity)
                ((IMainActivity) getActivity()).goToMainFragment();
        });

        // Filtering runs on every keystroke. vm is null until initData runs, so text typed earlier
        // is ignored.
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (vm != null) vm.setFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    protected void initData(View root) {
        // Scoped to this fragment, so the loaded list and the filter survive a configuration
        // change but not the fragment's final removal.
        vm = new ViewModelProvider(this).get(ClinicServicesViewModel.class);
        // The doctor's name comes from the activity-scoped list model, set when the doctor was
        // tapped.
        ClinicDoctorsViewModel doctorsViewModel = new ViewModelProvider(requireActivity()).get(ClinicDoctorsViewModel.class);
        // When no doctor was tapped, the name view keeps whatever the layout gives it.
        if (doctorsViewModel.SelectedDoctor != null)
            mTvDoctorName.setText(doctorsViewModel.SelectedDoctor.name);

        // Tied to the view's lifecycle, so observers stop with the view and a view recreated from
        // the back stack does not pile up duplicates.
        vm.getServices().observe(getViewLifecycleOwner(), services -> mAdapter.setServices(services));
        vm.getLastException().observe(getViewLifecycleOwner(), e -> {
            if (e != null) ToastMaster.Message(getContext(), "Ошибка загрузки данных");
        });
        // Every new view starts a fresh load. The result replaces the whole list and is filtered
        // by the current search text.
        vm.loadServices(requireContext(), mClinicId, mDoctorId, mBranchId);
    }

    /**
     * Row tap callback. The fragment's lambda turns it into a change to ClinicServiceFragment.
     */
    private interface OnServiceClick {
        void onClick(ServiceModel service);
    }

    /**
     * One row per service: its name and its price.
     */
    private static class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ViewHolder> {
        /**
         * The adapter's own list of rows. setServices replaces its contents and never the
         * reference.
         */
        private final List<ServiceModel> services = new ArrayList<>();
        private final OnServiceClick listener;

        ServicesAdapter(OnServiceClick listener) {
            this.listener = listener;
        }

        /**
         * A null list empties the adapter. notifyDataSetChanged redraws every row, since no diff
         * is computed.
         */
        void setServices(List<ServiceModel> list) {
            services.clear();
            if (list != null) services.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // simple_list_item_2 provides two TextViews, text1 and text2, which ViewHolder binds
            // to name and price.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ServiceModel service = services.get(position);
            holder.nameView.setText(service.name);
            // price is joined into the text as it is, so its own string form decides how the
            // number looks.
            holder.priceView.setText("Стоимость " + service.price + " ₽");
            // The click listener is set on every bind, because a recycled holder may have shown
            // another service before.
            holder.itemView.setOnClickListener(v -> listener.onClick(service));
        }

        @Override
        public int getItemCount() {
            return services.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView priceView;

            ViewHolder(View view) {
                super(view);
                nameView = view.findViewById(android.R.id.text1);
                priceView = view.findViewById(android.R.id.text2);
            }
        }
    }
}
